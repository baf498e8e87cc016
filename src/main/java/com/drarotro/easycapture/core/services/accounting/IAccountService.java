/*
 * Declares a host's account operations. They cover deleting accounts, refreshing and listing
 * collective accounts, and batch editing with flags for creating suppliers and changing existing
 * accounts. They also link a third party to a personal account, search accounts by text, list the
 * variables offered for labels and columns, and rewrite an entry template from pairs of entries.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IAccountService {

	void deleteAccountsByBuyer(OBUser user, String buyerId);

	void deleteAccount(String id);

	void refreshCollectiveAccount(String buyerId);

	Iterable<Account> getCollectiveAccounts(String buyerId);

	String editAccounts(OBUser user, List<Account> accounts, boolean createNewSupliers, boolean changeAccountIfExist);

	ThirdPart setPersonalAccountToThirdPart(String thirdPartId, String accountId);

	/**
	 * Takes the same buyer, text, search mode and type filters as getAccounts, so a caller can
	 * count matches before asking for pages.
	 */
	long countAccounts(String buyerId, String text, Autocomplete.SearchMode searchMode, String type);

	/**
	 * Pages with nbMax results per page and a page index, ordered by sortField, under the same
	 * filters as countAccounts.
	 */
	Iterable<Account> getAccounts(String buyerId, String text, int nbMax, int page, Autocomplete.SearchMode searchMode, String type, String sortField);

	List<ExportVariableModel> getLabelVariables(String ledgerTypeId);

	List<ExportVariableModel> getColumnVariables(String documentTypeId);

	List<String> getAccountAdditionalInformationID();

	/**
	 * Works from pairs of account entries, the buyer, the document's flat indexes and its document
	 * type, and returns the changed template.
	 */
	TemplateAccountEntry changeTemplateAccountEntries(TemplateAccountEntry templateAccountEntry, List<OBPairValue<AccountEntry, AccountEntry>> entries, String buyerId,
			FlatDocumentIndexes indexes, String documentType);
}
