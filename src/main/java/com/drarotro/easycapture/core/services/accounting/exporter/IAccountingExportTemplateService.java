/*
 * Contract for a host's accounting export templates. It offers typed, id-based and default
 * lookups, and saving a template against buyer IDs for a user. Deletion can fail with OBException,
 * extra information for a template and buyer comes back asynchronously, and a scheduled runner can
 * be started.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface IAccountingExportTemplateService {

	<T extends AccountingExportTemplate> Iterable<T> getByType(Class<T> type);

	Iterable<AccountingExportTemplate> getAll();

	AccountingExportTemplate getByID(String id);

	AccountingExportTemplate getDefaultExportTemplate();

	void save(AccountingExportTemplate template, String[] buyerIDs, OBUser user);

	void deleteTemplate(String id, OBUser user) throws OBException;

	CompletionStage<Map<String, Object>> getAdditionnalInformation(String id, String buyerId);

	void startScheduledRunner();
}
