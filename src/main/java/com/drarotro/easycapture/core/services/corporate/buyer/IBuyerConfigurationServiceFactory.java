/*
 * Builds a buyer OCR configuration service bound to one HostContext.
 */
package com.drarotro.easycapture.core.services.corporate.buyer;

import com.drarotro.easycapture.context.HostContext;

public interface IBuyerConfigurationServiceFactory {
	IBuyerConfigurationService create(HostContext hostContext);
}
