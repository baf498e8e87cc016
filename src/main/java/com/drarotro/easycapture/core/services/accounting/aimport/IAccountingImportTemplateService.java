/*
 * Declares storage of account import templates: lookups by type, by id or all, the default
 * template, saving with a user (one variant also taking buyer IDs), and starting a scheduled
 * runner.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface IAccountingImportTemplateService {

	<T extends AccountsTemplateImport> Iterable<T> getByType(Class<T> type);

	Iterable<AccountsTemplateImport> getAll();

	AccountsTemplateImport getDefaultImportTemplates();

	AccountsTemplateImport getImportTemplateById(String id);

	void saveAndCheckImportTemplate(AccountsTemplateImport template, String[] buyerIDs, OBUser user);

	void save(AccountsTemplateImport template, OBUser user);

	void startScheduledRunner();
}
