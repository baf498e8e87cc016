/*
 * Stores account import templates in "accountsTemplateImport". The default-template, typed lookup,
 * save and scheduling logic comes from TemplateDAO.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class AccountTemplateImportDAO extends TemplateDAO<AccountsTemplateImport> {

	@Inject
	public AccountTemplateImportDAO(@Assisted HostContext hostContext) {
		super(hostContext, "accountsTemplateImport", AccountsTemplateImport.class);
	}
}
