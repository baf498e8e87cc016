/*
 * Contract for per-buyer OCR settings: reading with a fallback to the host's settings, saving, and
 * resetting.
 */
package com.drarotro.easycapture.core.services.corporate.buyer;

import com.drarotro.easycapture.context.configuration.ocr.HostConfigurationOCR;

public interface IBuyerConfigurationService {

	/** The buyer's own settings, else the host's. */
	HostConfigurationOCR getBuyerConfigurationOCR(String buyerID);

	void saveBuyerConfigurationOCR(String buyerID, HostConfigurationOCR configuration);

	void resetConfigurationOCR(String buyerID);
}
