/*
 * Declares account entry operations: counting unexported entries for one buyer or per buyer as a
 * map, filtering entries valid for a buyer, and saving an entry for a user.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface IAccountEntryService {

	long getNbUnexportedEntriesByBuyer(ObjectId buyerId);

	Map<String, Long> getNbUnexportedEntriesSortByBuyer();

	List<AccountEntry> filterValidAccountEntry(List<AccountEntry> entries, Buyer buyer);

	AccountEntry saveAccountsEntries(OBUser user, AccountEntry entry);
}
