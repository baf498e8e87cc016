/*
 * Declares how a document's detected indexes become accounting entries. build gathers the document
 * id, indexes, buyer, third party, parent template, template parts and user into an
 * AEBuilderParams. The other methods take those params to generate the entries, format a ledger
 * label for one template part and unit, and apply analytical breakdown to a single line.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IAccountEntryBuilderService {

	AEBuilderParams build(String idDocument, FlatDocumentIndexes indexes, String buyerID, String thirdPartID, String parentTemplateID, List<TemplateAEPart> parts, OBUser user);

	List<AccountEntry> generateAccountEntry(AEBuilderParams params);

	String getLabelFromFormat(AEBuilderParams params, Ledger ledger, String templateAEPartID, String currentIndexID, int unit, boolean discountRate);

	void autoApplyAnalyticalBreakdown(AEBuilderParams params, AccountEntryLine line);
}
