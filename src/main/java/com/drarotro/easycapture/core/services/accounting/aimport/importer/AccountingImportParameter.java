/*
 * Carries one account import's inputs: user, session, buyers, template, whether accounts are
 * deleted first, the file or per-type paths, and whether it is scheduled.
 */
package com.drarotro.easycapture.core.services.accounting.aimport.importer;

import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.io.File;
import java.util.List;
import java.util.Map;

/** One import of accounts. */
public record AccountingImportParameter(OBUser user, String sessionID, List<String> buyerIDs, String importTemplateID, boolean deleteAccountsBeforeImport, File importFile,
		TXT_IMPORT_TYPE importType, Map<TXT_IMPORT_TYPE, String> importFilesPath, boolean scheduled) {

	/**
	 * Short form with no file: deleteAccountsBeforeImport is false and the file, import type and
	 * path map are null.
	 */
	public AccountingImportParameter(OBUser user, String sessionID, List<String> buyerIDs, String importTemplateID, boolean scheduled) {
		this(user, sessionID, buyerIDs, importTemplateID, false, null, null, null, scheduled);
	}
}
