package com.drarotro.easycapture.core.accounting.template.imports;

/** Accounts read from a Sage company file. */
public class AccountsTemplateImportSageOMC extends AccountsTemplateImport {

	private String companyName;

	public String getCompanyName() { return companyName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }
}
