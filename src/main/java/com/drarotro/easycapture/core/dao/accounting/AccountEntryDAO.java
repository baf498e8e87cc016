/*
 * Reads and removes accounting entries in "accountEntries", where the current flag marks the
 * latest set of entries for a document. Removing the current set keeps exported entries by
 * clearing their flag and deletes the rest. Distinct queries list the ledgers and financial
 * periods a buyer has used.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import org.bson.Document;

public class AccountEntryDAO extends MongoDAO<AccountEntry> {

	@Inject
	public AccountEntryDAO(@Assisted HostContext hostContext) {
		super(hostContext, "accountEntries", AccountEntry.class);
	}

	public MongoIterable<AccountEntry> getLastFromDocumentBean(String documentBeanId) { return find(Filters.and(Filters.eq("documentBeanId", documentBeanId), Filters.eq("current", true))); }

	/** The exported ones are kept as history (no longer current). */
	public void deleteCurrentAccountEntryByDocummentBean(String documentBeanId) {
		// Must run before the delete. Once exported entries are no longer current, the delete
		// below no longer matches them.
		collection().updateMany(Filters.and(Filters.eq("documentBeanId", documentBeanId), Filters.eq("current", true), Filters.eq("exported", true)), Updates.set("current", false));
		deleteMany(Filters.and(Filters.eq("documentBeanId", documentBeanId), Filters.eq("current", true)));
	}

	public MongoIterable<AccountEntry> getByBundle(String bundleID) { return find(Filters.eq("bundleID", bundleID)); }
	/**
	 * Each distinct non-null ledger value is converted back to the model with the shared mapper.
	 */
	public MongoIterable<Ledger> getAllLedgerExist(String buyerId) { return distinct(buyerId, "ledger", Ledger.class); }
	public MongoIterable<FinancialPeriod> getAllFinancialPeriodExist(String buyerId) { return distinct(buyerId, "financialPeriod", FinancialPeriod.class); }

	private <T> MongoIterable<T> distinct(String buyerId, String field, Class<T> type) {
		// Null values of the field are excluded by the filter, so only real values come back.
		return collection().distinct(field, Filters.and(Filters.eq("buyerID", buyerId), Filters.ne(field, null)), Document.class).map(d -> mapper().convertValue(d, type));
	}
}
