/*
 * Counts account entries still waiting for export, either for one buyer or grouped by buyer, and
 * keeps only balanced entries that belong to a given buyer. saveAccountsEntries stamps an entry
 * with its creator, date, current flag and checksum. It then fills in a missing financial period
 * from the buyer's periods and missing line labels from the buyer's accounts. Last, it attaches
 * the entry to a not-exported bundle through openBundle before saving. All three DAOs are built
 * once in the constructor from the same host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class AccountEntryService implements IAccountEntryService {

	private final HostContext hostContext;
	private final AccountEntryDAO accountEntryDAO;
	private final AccountEntryBundleDAO bundleDAO;
	private final AccountDAO accountDAO;
	private final IBuyerServiceFactory buyerServiceFactory;

	@Inject
	public AccountEntryService(@Assisted HostContext hostContext, AccountEntryDAOFactory accountEntryDAOFactory, AccountEntryBundleDAOFactory bundleDAOFactory, AccountDAOFactory accountDAOFactory,
			IBuyerServiceFactory buyerServiceFactory) {
		this.hostContext = hostContext;
		this.accountEntryDAO = accountEntryDAOFactory.create(hostContext);
		this.bundleDAO = bundleDAOFactory.create(hostContext);
		this.accountDAO = accountDAOFactory.create(hostContext);
		this.buyerServiceFactory = buyerServiceFactory;
	}

	/**
	 * Matches current entries marked for export whose exported flag is not true; Filters.ne also
	 * matches documents that have no exported field at all.
	 */
	private static final Bson UNEXPORTED = Filters.and(Filters.eq("current", true), Filters.ne("exported", true), Filters.eq("export", true));

	@Override
	public long getNbUnexportedEntriesByBuyer(ObjectId buyerId) { return accountEntryDAO.count(Filters.and(UNEXPORTED, Filters.eq("buyerID", buyerId.toHexString()))); }

	@Override
	public Map<String, Long> getNbUnexportedEntriesSortByBuyer() {
		Map<String, Long> counts = new TreeMap<>();
		// Runs one extra count query per distinct non-null buyer ID; the TreeMap returns the
		// buyers sorted by ID.
		accountEntryDAO.collection().distinct("buyerID", Filters.and(UNEXPORTED, Filters.ne("buyerID", null)), String.class)
				.forEach(b -> counts.put(b, accountEntryDAO.count(Filters.and(UNEXPORTED, Filters.eq("buyerID", b)))));
		return counts;
	}

	/** An entry without buyer is given it. */
	@Override
	public List<AccountEntry> filterValidAccountEntry(List<AccountEntry> entries, Buyer buyer) {
		// Null and unbalanced entries are dropped first. With a null buyer, every balanced entry
		// is kept unchanged; otherwise only entries whose buyer ID equals the buyer's ID string
		// survive.
		return entries.stream().filter(e -> e != null && e.isBalanced()).filter(e -> {
			if (buyer != null && e.getBuyerID() == null) {
				e.setBuyerID(buyer.getIdString());
			}
			return buyer == null || buyer.getIdString().equals(e.getBuyerID());
		}).collect(Collectors.toList());
	}

	/** Puts the entry in the open bundle of its buyer, period and ledger. */
	@Override
	public AccountEntry saveAccountsEntries(OBUser user, AccountEntry entry) {
		// When the stored copy was already exported, the incoming entry loses its id and export
		// state and records the stored id as its source, so the exported record is not reused.
		AccountEntry stored = accountEntryDAO.getById(entry.getIdString());
		if (stored != null && stored.isExported()) {
			entry.setAccountEntrySource(stored.getIdString());
			entry.setId(null);
			entry.setExported(false);
			entry.setExportDate(null);
		}
		entry.setCreationUser(user != null ? user.getLogin() : null);
		entry.setCreationDate(new Date());
		entry.setCurrent(true);
		// The checksum is taken here, before the financial period, line labels and bundle are
		// filled in below.
		entry.setChecksum(entry.computeChecksum());
		Buyer buyer = buyerServiceFactory.create(hostContext).getBuyerByID(entry.getBuyerID());
		if (entry.getFinancialPeriod() == null && buyer != null && buyer.getFinancialPeriods() != null) {
			// Without an entry date the current time is used, and the first of the buyer's periods
			// containing that date is taken.
			Date date = entry.getEntryDate() != null ? entry.getEntryDate() : new Date();
			buyer.getFinancialPeriods().stream().filter(f -> f.contains(date)).findFirst().ifPresent(entry::setFinancialPeriod);
		}
		// Only lines with an account number but no label are looked up, and only when the entry
		// has a buyer; an unknown account leaves the label null.
		entry.getLines().stream().filter(l -> l.getAccountLabel() == null && l.getAccountNumber() != null && entry.getBuyerID() != null)
				.forEach(l -> Optional.ofNullable(accountDAO.getAccountByAccountNumber(l.getAccountNumber(), entry.getBuyerID(), true)).ifPresent(a -> l.setAccountLabel(a.getLabel())));
		AccountEntryBundle bundle = bundleDAO.getById(entry.getBundleID());
		// The current bundle is kept unless it cannot be found or has already been exported.
		if (bundle == null || bundle.getState() == AccountEntryBundle.STATE.EXPORTED) {
			entry.setBundleID(openBundle(entry.getBuyerID(), entry.getFinancialPeriod(), entry.getLedger()).getIdString());
		}
		return accountEntryDAO.save(entry);
	}

	/**
	 * A candidate bundle is accepted only when a null period or ledger argument is matched by a
	 * null value on the bundle; for example, with a null ledger a bundle holding ledger L is
	 * skipped. When no candidate fits, a new bundle with these three values is saved and returned.
	 */
	private AccountEntryBundle openBundle(String buyerId, FinancialPeriod financialPeriod, Ledger ledger) {
		for (AccountEntryBundle bundle : bundleDAO.getBundles(buyerId, financialPeriod, ledger, AccountEntryBundle.STATE.NOT_EXPORTED)) {
			if ((financialPeriod != null || bundle.getFinancialPeriod() == null) && (ledger != null || bundle.getLedger() == null)) {
				return bundle;
			}
		}
		AccountEntryBundle bundle = new AccountEntryBundle();
		bundle.setBuyerID(buyerId);
		bundle.setFinancialPeriod(financialPeriod);
		bundle.setLedger(ledger);
		bundle.setCreationDate(new Date());
		return bundleDAO.save(bundle);
	}
}
