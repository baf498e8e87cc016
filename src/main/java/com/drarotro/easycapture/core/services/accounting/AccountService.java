/*
 * Manages a buyer's accounts through AccountDAO: deleting them with a log entry, inserting or
 * updating them by number, paging searches, and flagging which general accounts are collective.
 * editAccounts saves each account and then calls refreshCollectiveAccount once per buyer it
 * touched, and it may create supplier third parts for new personal accounts. Other methods link a
 * personal account to a third part and build the variable lists used by export templates.
 * changeTemplateAccountEntries folds edited entries into a TemplateAccountEntry.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class AccountService implements IAccountService {

	/**
	 * Part type used both to look up and to create supplier third parts.
	 */
	public static final String SUPPLIER_TYPE = "SUPPLIER";

	private final HostContext hostContext;
	private final AccountDAO accountDAO;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final ILogServiceFactory logServiceFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IAccountingConfigurationServiceFactory configurationServiceFactory;

	@Inject
	public AccountService(@Assisted HostContext hostContext, AccountDAOFactory accountDAOFactory, IThirdPartServiceFactory thirdPartServiceFactory, IBuyerServiceFactory buyerServiceFactory,
			ILogServiceFactory logServiceFactory, ITemplateLoaderFactory templateLoaderFactory, IAccountingConfigurationServiceFactory configurationServiceFactory) {
		this.hostContext = hostContext;
		this.accountDAO = accountDAOFactory.create(hostContext);
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.buyerServiceFactory = buyerServiceFactory;
		this.logServiceFactory = logServiceFactory;
		this.templateLoaderFactory = templateLoaderFactory;
		this.configurationServiceFactory = configurationServiceFactory;
	}

	@Override
	public void deleteAccountsByBuyer(OBUser user, String buyerId) {
		long deleted = accountDAO.deleteMany(Filters.eq("buyerID", buyerId));
		// The user must be non-null, since its login goes into the log entry.
		logServiceFactory.create(hostContext).sendAddLog(new Log(deleted + " accounts deleted", Log.ACTION.DELETE, Log.TOPIC.ACCOUNTS, buyerId, user.getLogin()));
	}

	@Override
	public void deleteAccount(String id) {
		// A false result from the DAO is reported as an unknown id.
		if (!accountDAO.delete(id)) {
			throw new IllegalArgumentException("Unknown account " + id);
		}
	}

	@Override
	public void refreshCollectiveAccount(String buyerId) {
		// Collective numbers are the distinct collectiveAccountNumber values of the buyer's
		// personal accounts.
		List<String> collectives = accountDAO.collection().distinct("collectiveAccountNumber", Filters.and(Filters.eq("buyerID", buyerId), Filters.eq("personalAccount", true)), String.class)
				.into(new ArrayList<>());
		Bson general = Filters.and(Filters.eq("buyerID", buyerId), Filters.ne("personalAccount", true));
		// All general accounts are reset before the matching ones are set, so an account no longer
		// referenced loses its flag. For example, if personal accounts refer to 401000 and 411000,
		// only those two general accounts end up collective.
		accountDAO.collection().updateMany(general, Updates.set("collective", false));
		accountDAO.collection().updateMany(Filters.and(general, Filters.in("number", collectives)), Updates.set("collective", true));
	}

	@Override
	public Iterable<Account> getCollectiveAccounts(String buyerId) { return accountDAO.find(Filters.and(Filters.eq("buyerID", buyerId), Filters.eq("collective", true)), Sorts.ascending("number"), 0, 0); }

	@Override
	public String editAccounts(OBUser user, List<Account> accounts, boolean createNewSupliers, boolean changeAccountIfExist) {
		Set<String> buyers = new TreeSet<>();
		for (Account account : accounts) {
			// Returns at the first account lacking a buyer or number; accounts earlier in the list
			// are already saved by then, and collective flags are not refreshed.
			if (StringUtils.isAnyEmpty(account.getBuyerID(), account.getNumber())) {
				return "Account without buyer or number";
			}
			buyers.add(account.getBuyerID());
			// The lookup includes the personal flag, so the same number can exist once as a
			// personal and once as a general account.
			Account existing = accountDAO.getByNumber(account.getBuyerID(), account.getNumber(), account.isPersonalAccount());
			if (existing != null) {
				// The existing id is copied so that save targets the stored account; without
				// changeAccountIfExist the account only receives the id and is not written.
				account.setId(existing.getId());
				if (changeAccountIfExist) {
					accountDAO.save(account);
				}
			} else {
				// Clearing the id makes the account a new document rather than one under an id
				// supplied by the caller.
				account.setId(null);
				accountDAO.save(account);
				if (createNewSupliers && account.isPersonalAccount()) {
					createSupplier(user, account);
				}
			}
		}
		// Collective flags are recomputed once per distinct buyer; the null return means no error.
		buyers.forEach(this::refreshCollectiveAccount);
		return null;
	}

	private void createSupplier(OBUser user, Account account) {
		IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);
		// The supplier is named after the label, falling back to the account number, and creation
		// is skipped when the lookup by that name returns anything non-null or the buyer is
		// unknown.
		String name = StringUtils.defaultIfEmpty(account.getLabel(), account.getNumber());
		if (thirdPartService.getThirdPartsFiltered(account.getBuyerID(), name, SUPPLIER_TYPE) != null) {
			return;
		}
		Buyer buyer = buyerServiceFactory.create(hostContext).getBuyerByID(account.getBuyerID());
		if (buyer != null) {
			ThirdPart thirdPart = new ThirdPart();
			thirdPart.setName(name);
			thirdPart.setBuyerID(account.getBuyerID());
			thirdPart.setPartType(SUPPLIER_TYPE);
			thirdPart.setPersonalAccount(account.getNumber());
			thirdPartService.addUpdateThirdPart(thirdPart, buyer, user);
		}
	}

	@Override
	public ThirdPart setPersonalAccountToThirdPart(String thirdPartId, String accountId) {
		IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);
		ThirdPart thirdPart = thirdPartService.getThirdPartById(thirdPartId);
		if (thirdPart == null) {
			return null;
		}
		if (accountId == null) {
			thirdPart.setPersonalAccount(null);
		} else {
			// accountId is tried first as a document id, then as a personal account number of the
			// third part's buyer. A null result or an account of another buyer returns null
			// without saving; a third part without a buyer accepts any account.
			Account account = Optional.ofNullable(accountDAO.getById(accountId)).orElseGet(() -> accountDAO.getPersonalAccountByAccountNumber(accountId, thirdPart.getBuyerID(), true));
			if (account == null || (thirdPart.getBuyerID() != null && !thirdPart.getBuyerID().equals(account.getBuyerID()))) {
				return null;
			}
			thirdPart.setPersonalAccount(account.getNumber());
		}
		thirdPartService.saveThirdPart(thirdPart);
		return thirdPart;
	}

	@Override
	public long countAccounts(String buyerId, String text, Autocomplete.SearchMode searchMode, String type) { return accountDAO.count(accountDAO.searchFilter(buyerId, text, searchMode, type)); }

	@Override
	public Iterable<Account> getAccounts(String buyerId, String text, int nbMax, int page, Autocomplete.SearchMode searchMode, String type, String sortField) {
		String sort = StringUtils.isEmpty(sortField) || "_".equals(sortField) ? "number" : sortField;
		// A blank or "_" sort field falls back to number. The skip is page times nbMax with
		// negative pages treated as 0, so nbMax 20 and page 3 skip 60; nbMax of zero or less gives
		// a skip of 0.
		return accountDAO.find(accountDAO.searchFilter(buyerId, text, searchMode, type), Sorts.ascending(sort), nbMax > 0 ? Math.max(page, 0) * nbMax : 0, nbMax);
	}

	@Override
	public List<ExportVariableModel> getLabelVariables(String ledgerTypeId) {
		List<ExportVariableModel> variables = templateLoaderFactory.create(hostContext).getCommonVariablesToExport();
		for (String key : new String[] { "THIRDPART_NAME", "BUYER_NAME", "LEDGER_CODE", "LEDGER_NAME", "DOCUMENT_NUMBER", "ENTRY_DATE_VARIABLE", "ACCOUNT_NUMBER", "INDEX_VALUE" }) {
			// Each fixed key is added only when the loader's list has no variable bound to it, so
			// loader definitions take precedence.
			if (variables.stream().noneMatch(v -> key.equals(v.getIdToBind()))) {
				variables.add(new ExportVariableModel(key, "", key, ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
			}
		}
		return variables;
	}

	@Override
	public List<ExportVariableModel> getColumnVariables(String documentTypeId) {
		GeneralAccountingConfiguration configuration = configurationServiceFactory.create(hostContext).getConfig();
		// Only configs whose document type equals documentTypeId (null matches null) contribute,
		// and system columns or columns without a key are left out; the result is unmodifiable,
		// including the empty case.
		return configuration == null || configuration.getAccountingTypeConfigs() == null ? List.of()
				: configuration.getAccountingTypeConfigs().stream().filter(c -> c != null && Objects.equals(documentTypeId, c.getDocumentType()) && c.getColumnsToDisplay() != null)
						.flatMap(c -> c.getColumnsToDisplay().getColumnToDisplays().stream()).filter(c -> c != null && c.getKey() != null && !c.getIsSystem())
						.map(c -> new ExportVariableModel(c.getKey(), c.getTitle(), c.getKey(), ExportVariableModel.CONTEXT_VARIABLE.ENTRY)).toList();
	}

	@Override
	public List<String> getAccountAdditionalInformationID() {
		Set<String> keys = new TreeSet<>();
		// Keys are gathered from accounts of every buyer and returned sorted without duplicates.
		accountDAO.find(Filters.ne("additionalInformation", null)).forEach(a -> keys.addAll(a.getAdditionalInformation().keySet()));
		return new ArrayList<>(keys);
	}

	/** Parts are created when unknown. */
	@Override
	public TemplateAccountEntry changeTemplateAccountEntries(TemplateAccountEntry templateAccountEntry, List<OBPairValue<AccountEntry, AccountEntry>> entries, String buyerId,
			FlatDocumentIndexes indexes, String documentType) {
		TemplateAccountEntry template = templateAccountEntry != null ? templateAccountEntry : new TemplateAccountEntry();
		// A template without an id receives a newly generated ObjectId.
		template.setId(StringUtils.defaultIfEmpty(template.getId(), new ObjectId().toHexString()));
		if (template.getTemplateAEParts() == null) {
			template.setTemplateAEParts(new ArrayList<>());
		}
		template.setBuyerID(buyerId);
		template.setDocumentType(documentType);
		for (OBPairValue<AccountEntry, AccountEntry> pair : entries) {
			// The edited value of each pair is preferred over the original key; entries without
			// lines are skipped.
			AccountEntry entry = pair.getValue() != null ? pair.getValue() : pair.getKey();
			if (entry == null || entry.getLines() == null) {
				continue;
			}
			TemplateAEPart part = template.getTemplateAEPartsByID(entry.getTemplateAEPartID());
			if (part == null) {
				part = new TemplateAEPart();
				part.setId(entry.getTemplateAEPartID() != null ? entry.getTemplateAEPartID() : new ObjectId().toHexString());
				template.getTemplateAEParts().add(part);
			}
			// The part's ledger is overwritten by each entry mapped to it.
			part.setLedger(entry.getLedger());
			for (AccountEntryLine line : entry.getLines()) {
				String account = line.getAccountNumber();
				if (StringUtils.isEmpty(account) || line.getLineType() == null) {
					continue;
				}
				// For each line type the last line read wins: a CHARGE line sets the charge
				// account and meaning, a VAT line sets the VAT account and, when it has a rate,
				// the entry for that rate, and any other type sets the third-part account.
				switch (line.getLineType()) {
				case CHARGE -> {
					part.setChargeAccount(account);
					part.setMeaning(line.getMeaning());
				}
				case VAT -> {
					if (line.getVatRate() != null) {
						part.getVatAccountsByRate().put(String.valueOf(line.getVatRate()), account);
					}
					part.setVatAccount(account);
				}
				default -> part.setThirdPartAccount(account);
				}
			}
		}
		return template;
	}
}
