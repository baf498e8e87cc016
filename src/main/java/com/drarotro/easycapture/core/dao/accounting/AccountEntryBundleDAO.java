/*
 * Stores accounting bundles in "accountEntryBundles" without their listAccountEntries, and lists a
 * buyer's bundles newest first. The buyer and state filters run in the database. Period and ledger
 * are then compared in memory with isEqualsValues on each fetched bundle.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/** Bundles are stored without their entries. */
public class AccountEntryBundleDAO extends MongoDAO<AccountEntryBundle> {

	@Inject
	public AccountEntryBundleDAO(@Assisted HostContext hostContext) {
		super(hostContext, "accountEntryBundles", AccountEntryBundle.class);
	}

	public AccountEntryBundle getByID(String id) { return getById(id); }

	/** Newest first; a null period, ledger or state means any. */
	public List<AccountEntryBundle> getBundles(String buyerId, FinancialPeriod financialPeriod, Ledger ledger, AccountEntryBundle.STATE state) {
		// A descending sort on _id gives newest first because ObjectIds begin with their creation
		// time. A skip of 0 and a limit of 0 mean no paging.
		return find(Filters.and(Filters.eq("buyerID", buyerId), state == null ? Filters.empty() : Filters.eq("state", state.name())), Sorts.descending("_id"), 0, 0).into(new ArrayList<>()).stream()
				.filter(b -> (financialPeriod == null || financialPeriod.isEqualsValues(b.getFinancialPeriod())) && (ledger == null || ledger.isEqualsValues(b.getLedger()))).toList();
	}

	@Override
	public Document toDocument(AccountEntryBundle bundle) {
		Document document = super.toDocument(bundle);
		// Removed before every write, so a bundle read back has whatever its class gives when that
		// property is absent.
		document.remove("listAccountEntries");
		return document;
	}
}
