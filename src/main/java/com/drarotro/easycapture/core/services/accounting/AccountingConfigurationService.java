/*
 * Reads and saves the host's accounting configuration in the accountingConfiguration collection,
 * treating the first document returned as the one in use. save copies that document's id onto the
 * incoming configuration so the save replaces it rather than adding a second one. getDefaultConfig
 * builds preset account numbers in memory without storing them.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Optional;

/** The single accounting configuration of a host. */
public class AccountingConfigurationService implements IAccountingConfigurationService {

	private final MongoDAO<GeneralAccountingConfiguration> dao;

	@Inject
	public AccountingConfigurationService(@Assisted HostContext hostContext) {
		this.dao = new MongoDAO<>(hostContext, "accountingConfiguration", GeneralAccountingConfiguration.class) {
		};
	}

	@Override
	public GeneralAccountingConfiguration getConfig() { return dao.getAll().first(); }

	@Override
	public GeneralAccountingConfiguration getDefaultConfig() {
		GeneralAccountingConfiguration configuration = new GeneralAccountingConfiguration();
		configuration.setDefaultChargeAccount("607000");
		configuration.setDefaultVatAccount("445660");
		configuration.setDefaultThirdPartAccount("401000");
		configuration.setDiscountRateAccount("765000");
		return configuration;
	}

	@Override
	public void save(GeneralAccountingConfiguration configuration) {
		Optional.ofNullable(getConfig()).ifPresent(stored -> configuration.setId(stored.getId()));
		dao.save(configuration);
	}

}
