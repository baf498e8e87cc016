/*
 * Adds one setting, the target company name, to the inherited export template properties; it stays
 * null until set.
 */
package com.drarotro.easycapture.core.accounting.template.export.sage;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;

/** Export to a Sage company file. */
public class AccountingExportTemplateSageOMC extends AccountingExportTemplate {

	private String companyName;

	public String getCompanyName() { return companyName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }
}
