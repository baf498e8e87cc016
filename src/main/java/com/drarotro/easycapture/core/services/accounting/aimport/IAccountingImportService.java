/*
 * Declares three account import steps: preparing a map of values for one parameter and buyer,
 * starting an import from a parameter alone, and importing with a given template, which returns an
 * int and may throw any exception.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.services.accounting.aimport.importer.AccountingImportParameter;

import java.util.Map;

public interface IAccountingImportService {

	Map<String, Object> prepareImportAccounts(AccountingImportParameter parameter, Buyer buyer) throws OBException;

	void startImportAccounts(AccountingImportParameter parameter) throws OBException;

	int importAccounts(AccountsTemplateImport template, AccountingImportParameter parameter) throws Exception;
}
