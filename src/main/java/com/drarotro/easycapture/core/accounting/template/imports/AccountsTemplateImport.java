/*
 * Base of every account import setting. Jackson writes the concrete class name under a "type"
 * property and reads it back to pick one of the four registered subclasses, so a new subclass
 * needs its own entry in the subtype list.
 */
package com.drarotro.easycapture.core.accounting.template.imports;

import com.drarotro.easycapture.core.accounting.template.AccountingTemplate;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.accounting.template.imports.xml.AccountsTemplateImportXML;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** How the accounts of buyers are read from a source. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(AccountsTemplateImportTxtCSV.class), @JsonSubTypes.Type(AccountsTemplateImportXML.class), @JsonSubTypes.Type(AccountsTemplateImportBDDSQL.class),
		@JsonSubTypes.Type(AccountsTemplateImportSageOMC.class) })
public abstract class AccountsTemplateImport extends AccountingTemplate {

	// A primitive, so it reads as false when never set.
	private boolean deleteAccountsBeforeImport;

	public boolean isDeleteAccountsBeforeImport() { return deleteAccountsBeforeImport; }
	public void setDeleteAccountsBeforeImport(boolean deleteAccountsBeforeImport) { this.deleteAccountsBeforeImport = deleteAccountsBeforeImport; }
}
