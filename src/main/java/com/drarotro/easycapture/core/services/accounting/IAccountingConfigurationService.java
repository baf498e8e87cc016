/*
 * Reads and saves a host's general accounting configuration, with a default configuration to fall
 * back on.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;

import java.util.Objects;

public interface IAccountingConfigurationService {

	GeneralAccountingConfiguration getConfig();

	GeneralAccountingConfiguration getDefaultConfig();

	void save(GeneralAccountingConfiguration configuration);

	/** The buyer's own copy, else the host's, else the defaults. */
	default GeneralAccountingConfiguration getConfig(Buyer buyer) {
		// getDefaultConfig runs only when getConfig() returns null, since requireNonNullElseGet
		// calls the supplier lazily. A null buyer, or one without its own configuration, goes
		// straight to the host lookup.
		return buyer != null && buyer.getAccountingConfiguration() != null ? buyer.getAccountingConfiguration() : Objects.requireNonNullElseGet(getConfig(), this::getDefaultConfig);
	}
}
