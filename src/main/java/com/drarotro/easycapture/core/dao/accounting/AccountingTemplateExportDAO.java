/*
 * Stores accounting export templates in "accountingTemplateExport". The default-template, typed
 * lookup, save and scheduling logic comes from TemplateDAO.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class AccountingTemplateExportDAO extends TemplateDAO<AccountingExportTemplate> {

	@Inject
	public AccountingTemplateExportDAO(@Assisted HostContext hostContext) {
		super(hostContext, "accountingTemplateExport", AccountingExportTemplate.class);
	}
}
