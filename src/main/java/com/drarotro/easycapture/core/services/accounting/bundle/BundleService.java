/*
 * Stores account entries grouped into bundles, deletes and pages them, and exports a bundle
 * through an export template. export reloads the bundle and its template, then sends an
 * AccountingTaskCommand to the capture actor, whose task calls exportWithTemplate and completes
 * the returned future. exportWithTemplate syncs each entry's export flag, numbers pieces in
 * entry-date order and calls write, which builds one value map per line or analytical share
 * through rows and either sends them to Sage or renders a file. Export state changes pass through
 * changeExportState, which updates the bundle and its flagged entries with one timestamp and logs.
 */
package com.drarotro.easycapture.core.services.accounting.bundle;

import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.AnalyticalLine;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateScript;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateTxtCSV;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AccountingTaskCommand;
import com.drarotro.easycapture.core.services.accounting.IndexValues;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundle;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundleFile;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateService;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.common.collect.Lists;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.pekko.actor.typed.ActorRef;

import play.libs.Json;

import stubs.sage.SageCompany;

/** Bundles of account entries and their export. */
public class BundleService implements IBundleService {

	private final HostContext hostContext;
	private final AccountEntryBundleDAO bundleDAO;
	private final AccountEntryDAO entryDAO;
	private final ILogServiceFactory logServiceFactory;
	private final IAccountingExportTemplateServiceFactory exportTemplateServiceFactory;
	private final AccountDAO accountDAO;
	private final DocumentBeanDao documentBeanDao;
	/**
	 * Runs export work off the calling thread; export sends it one AccountingTaskCommand per call.
	 */
	private final ActorRef<OBCommand> captureActor;
	private final BuyerDAO buyerDAO;
	private final ThirdPartDAO thirdPartDAO;

	/**
	 * Each DAO is created once here for hostContext; the log and export template factories are
	 * kept and called per use.
	 */
	@Inject
	public BundleService(@Assisted HostContext hostContext, AccountEntryBundleDAOFactory bundleDAOFactory, AccountEntryDAOFactory entryDAOFactory, AccountDAOFactory accountDAOFactory,
			DocumentBeanDaoFactory documentBeanDaoFactory, ILogServiceFactory logServiceFactory, IAccountingExportTemplateServiceFactory exportTemplateServiceFactory,
			ActorRef<OBCommand> captureActor, BuyerDAOFactory buyerDAOFactory, ThirdPartDAOFactory thirdPartDAOFactory) {
		this.hostContext = hostContext;
		this.bundleDAO = bundleDAOFactory.create(hostContext);
		this.entryDAO = entryDAOFactory.create(hostContext);
		this.logServiceFactory = logServiceFactory;
		this.exportTemplateServiceFactory = exportTemplateServiceFactory;
		this.accountDAO = accountDAOFactory.create(hostContext);
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.captureActor = captureActor;
		this.buyerDAO = buyerDAOFactory.create(hostContext);
		this.thirdPartDAO = thirdPartDAOFactory.create(hostContext);
	}

	/**
	 * A null user is logged under the login "scheduler", as happens when the scheduled exporter
	 * confirms a bundle.
	 */
	private void log(OBUser user, String message, Log.ACTION action, String target) {
		logServiceFactory.create(hostContext).sendAddLog(new Log(message, action, Log.TOPIC.ACCOUNTS, target, user != null ? user.getLogin() : "scheduler"));
	}

	/**
	 * Replaces the in-memory entry list with the entries stored under the bundle's id, so callers
	 * see what the DAO holds.
	 */
	private void withEntries(AccountEntryBundle bundle) {
		bundle.setListAccountEntries(Lists.newArrayList(entryDAO.getByBundle(bundle.getIdString())));
	}

	/** Also deletes the open bundles left empty. */
	@Override
	public boolean deleteAccountEntries(OBUser user, List<String> ids, Log.ACTION action, boolean log, boolean keepExported) throws OBException {
		// Stays true only when every id is found, allowed and deleted; an empty id list returns
		// true.
		boolean all = true;
		for (String id : ids) {
			AccountEntry entry = entryDAO.getById(id);
			// The checks short-circuit, so delete is tried only for an existing entry that
			// keepExported does not protect; a refused delete also skips the bundle check and the
			// log.
			if (entry == null || (keepExported && entry.isExported()) || !entryDAO.delete(id)) {
				all = false;
				continue;
			}
			// The bundle id comes from the entry read before deletion, since the stored entry is
			// gone by now.
			AccountEntryBundle bundle = bundleDAO.getById(entry.getBundleID());
			// Counting after the delete removes the bundle with its last entry: deleting both ids
			// of a two-entry bundle drops it on the second pass. An EXPORTED bundle is kept even
			// when empty.
			if (bundle != null && bundle.getState() != AccountEntryBundle.STATE.EXPORTED && entryDAO.count(Filters.eq("bundleID", bundle.getIdString())) == 0) {
				bundleDAO.delete(bundle.getIdString());
			}
			if (log) {
				log(user, "Account entry deleted", action, id);
			}
		}
		return all;
	}

	@Override
	public boolean deleteBundle(OBUser user, AccountEntryBundle bundle, boolean log, boolean keepEntries) {
		// Entries go first and whatever keepEntries says, so even a failed bundle delete leaves
		// the bundle without entries.
		entryDAO.deleteMany(Filters.eq("bundleID", bundle.getIdString()));
		boolean deleted = bundleDAO.delete(bundle.getIdString());
		if (deleted && log) {
			log(user, "Bundle deleted", Log.ACTION.DELETE, bundle.getIdString());
		}
		return deleted;
	}

	@Override
	public List<AccountEntryBundle> getCurrentBundles(String buyerId, FinancialPeriod financialPeriod, Ledger ledger) {
		return getBundles(hostContext, buyerId, null, null, financialPeriod, ledger, AccountEntryBundle.STATE.NOT_EXPORTED);
	}

	/** EMPTY means any state, a limit <= 0 means all. */
	@Override
	public List<AccountEntryBundle> getBundles(HostContext context, String buyerId, String limit, String page, FinancialPeriod financialPeriod, Ledger ledger, AccountEntryBundle.STATE state) {
		List<AccountEntryBundle> bundles = bundleDAO.getBundles(buyerId, financialPeriod, ledger, state == null || state == AccountEntryBundle.STATE.EMPTY ? null : state);
		// A blank or non-numeric limit parses to 0, which turns paging off.
		int size = NumberUtils.toInt(StringUtils.trim(limit));
		if (size > 0) {
			// Page is zero-based and a negative or unparsable page counts as 0: limit "10" with
			// page "2" skips 20 bundles and keeps up to 10.
			bundles = bundles.stream().skip((long) Math.max(NumberUtils.toInt(StringUtils.trim(page)), 0) * size).limit(size).toList();
		}
		bundles.forEach(this::withEntries);
		return bundles;
	}

	@Override
	public CompletionStage<ExportedBundle> export(OBUser user, String sessionID, AccountEntryBundle bundle, int nbStartPiece, boolean reset) throws OBException {
		// The stored bundle, not the caller's copy, supplies the template id and is the one
		// exported.
		AccountEntryBundle stored = bundleDAO.getById(bundle.getId());
		if (stored == null) {
			throw new OBException("Unknown bundle");
		}
		IAccountingExportTemplateService templates = exportTemplateServiceFactory.create(hostContext);
		AccountingExportTemplate template = templates.getByID(stored.getExportTemplateID());
		// An unset or unknown template id falls back to the default; only a missing default fails.
		AccountingExportTemplate exportTemplate = template != null ? template : templates.getDefaultExportTemplate();
		if (exportTemplate == null) {
			throw new OBException("No default export template");
		}
		// The selection comes from the export flags of the caller's copy, which may differ from
		// the stored ones; exportWithTemplate rewrites the stored flags to match.
		List<String> entryIDs = bundle.getListAccountEntries().stream().filter(AccountEntry::isExport).map(AccountEntry::getIdString).toList();
		// Completed from inside the actor task, so this method returns before the export runs.
		CompletableFuture<ExportedBundle> result = new CompletableFuture<>();
		captureActor.tell(new AccountingTaskCommand(hostContext, sessionID, "Export of bundle", () -> {
			result.complete(exportWithTemplate(user, stored, entryIDs, exportTemplate, nbStartPiece));
			return "Bundle exported";
		}, () -> result.complete(new ExportedBundle(stored, AccountEntryBundle.STATE.EMPTY))));
		return result;
	}

	@Override
	public ExportedBundle exportWithTemplate(OBUser user, AccountEntryBundle bundle, List<String> entryIDs, AccountingExportTemplate template, int nbStartPiece) throws Exception {
		// Null skips the flag sync below, so the stored flags decide what is exported.
		Set<String> wanted = entryIDs == null ? null : new HashSet<>(entryIDs);
		List<AccountEntry> stored = Lists.newArrayList(entryDAO.getByBundle(bundle.getIdString()));
		if (wanted != null) {
			// Only entries whose flag disagrees with the list are flipped and saved: flagged but
			// unlisted is cleared, listed but unflagged is set.
			for (AccountEntry entry : stored) {
				if (entry.isExport() != wanted.contains(entry.getIdString())) {
					entry.setExport(!entry.isExport());
					entryDAO.save(entry);
				}
			}
		}
		// Ascending entry date with undated entries last, so piece numbers follow the dates.
		List<AccountEntry> entries = stored.stream().filter(AccountEntry::isExport)
				.sorted(Comparator.comparing(AccountEntry::getEntryDate, Comparator.nullsLast(Comparator.naturalOrder()))).toList();
		// Flag changes above are already saved even when this throws.
		if (entries.isEmpty()) {
			throw new OBException("No entry to export");
		}
		// With nbStartPiece 5 and three entries, the earliest gets "5", the next "6", an undated
		// one "7".
		int piece = nbStartPiece;
		for (AccountEntry entry : entries) {
			entry.setPieceNumber(String.valueOf(piece++));
			entryDAO.save(entry);
		}
		// Saved before writing, so the template stays on the bundle even if write throws.
		bundle.setExportTemplateID(template.getIdString());
		bundleDAO.save(bundle);
		// Ledger "AC" and bundle id "b1" give "AC_b1"; without a ledger code only the id is used.
		String name = (bundle.getLedger() != null && bundle.getLedger().getCode() != null ? bundle.getLedger().getCode() + "_" : "") + bundle.getIdString();
		ExportedBundle exported = write(template, bundle, entries, name);
		// Only a Sage transfer comes back EXPORTED and is confirmed here; a written file comes
		// back NOT_EXPORTED and needs a later exportBundleSuccess.
		if (exported.getResult() == AccountEntryBundle.STATE.EXPORTED) {
			exportBundleSuccess(user, bundle.getIdString());
		}
		// Reloads entries so the returned bundle carries the new piece numbers and flags.
		withEntries(bundle);
		return exported;
	}

	@Override
	public boolean exportBundleSuccess(OBUser user, String bundleId) { return changeExportState(user, bundleId, true); }

	@Override
	public boolean exportBundleFailed(OBUser user, String bundleId) { return changeExportState(user, bundleId, false); }

	/**
	 * Success marks the bundle EXPORTED with date and user; failure returns it to NOT_EXPORTED and
	 * clears both. Returns false only for an unknown bundle id.
	 */
	private boolean changeExportState(OBUser user, String bundleId, boolean success) {
		AccountEntryBundle bundle = bundleDAO.getByID(bundleId);
		if (bundle == null) {
			return false;
		}
		Date now = new Date();
		bundle.setState(success ? AccountEntryBundle.STATE.EXPORTED : AccountEntryBundle.STATE.NOT_EXPORTED);
		bundle.setExportDate(success ? now : null);
		bundle.setExportUser(success && user != null ? user.getLogin() : null);
		bundleDAO.save(bundle);
		// Only entries flagged for export change; unflagged entries of the bundle keep their
		// exported state.
		for (AccountEntry entry : entryDAO.getByBundle(bundleId)) {
			if (entry.isExport()) {
				entry.setExported(success);
				entry.setExportDate(success ? now : null);
				entryDAO.save(entry);
			}
		}
		log(user, success ? "Bundle exported" : "Bundle export failed", Log.ACTION.UPDATE, bundleId);
		return true;
	}

	/** A file for TXT/CSV and script templates, a direct transfer for Sage. */
	private ExportedBundle write(AccountingExportTemplate template, AccountEntryBundle bundle, List<AccountEntry> entries, String bundleName) throws Exception {
		// Sage gets rows without analytical split, comma decimals and day/month/year dates, mapped
		// to eight fixed columns; the bundle counts as EXPORTED once importEntries returns.
		if (template instanceof AccountingExportTemplateSageOMC sage) {
			List<String[]> lines = new ArrayList<>();
			for (Map<String, String> row : rows(bundle, entries, false, ",", "dd/MM/yyyy")) {
				lines.add(new String[] { row.get("LEDGER_CODE"), row.get("ENTRY_DATE_VARIABLE"), row.get("PIECE_NUMBER"), row.get("ACCOUNT_VARIABLE"), row.get("PERSONAL_ACCOUNT_VARIABLE"),
						row.get("LABEL_VARIABLE"), row.get("DEBIT_VARIABLE"), row.get("CREDIT_VARIABLE") });
			}
			SageCompany.open(sage.getCompanyName()).importEntries(lines);
			return new ExportedBundle(bundle, AccountEntryBundle.STATE.EXPORTED);
		}
		String content;
		String contentType = "text/plain";
		if (template instanceof AccountingExportTemplateTxtCSV txt) {
			List<Map<String, String>> rows = rows(bundle, entries, txt.getLineContext() == ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN, txt.getDecimalSeparator(),
					txt.getDateFormat());
			// CRLF unless the template sets its own line separator.
			String eol = txt.getLineSeparator() != null ? txt.getLineSeparator() : "\r\n";
			StringBuilder sb = new StringBuilder();
			// Header and footer use the first row's values, so they can show bundle values and
			// those of the first line; with no rows they get an empty map.
			Map<String, String> first = rows.isEmpty() ? Map.of() : rows.get(0);
			line(sb, txt.getHeader(), first, eol);
			rows.forEach(row -> line(sb, txt.getLineFormat(), row, eol));
			line(sb, txt.getFooter(), first, eol);
			content = sb.toString();
			if ("csv".equalsIgnoreCase(template.getFileExtension())) {
				contentType = "text/csv";
			}
		} else if (template instanceof AccountingExportTemplateScript script) {
			// The script sees the rows with dot decimals and the bundle as a JSON string; a null
			// result writes an empty file.
			Object result = IndexValues.script(script.getScript(), Map.of("rows", rows(bundle, entries, false, ".", "dd/MM/yyyy"), "bundle", Json.toJson(bundle).toString()));
			content = result != null ? result.toString() : "";
		} else {
			throw new IllegalArgumentException("Unknown export template kind");
		}
		// Characters other than ASCII letters, digits, underscore, dot and hyphen become
		// underscores: "AC/1_b1" with no extension gives "AC_1_b1.txt".
		String fileName = bundleName.replaceAll("[^\\w.-]", "_") + "." + StringUtils.defaultIfEmpty(template.getFileExtension(), "txt");
		File file = OBFileUtil.getFileInExportDataTempFolder(fileName);
		// Charset.forName throws for an unknown encoding name, before any file is written.
		Files.write(file.toPath(), content.getBytes(Charset.forName(StringUtils.defaultIfEmpty(template.getEncoding(), "UTF-8"))));
		return new ExportedBundleFile(bundle, AccountEntryBundle.STATE.NOT_EXPORTED, file, contentType, fileName);
	}

	/**
	 * Builds maps in layers: bundle values, entry values copied from them, line values, then one
	 * map per analytical share. Each layer copies the one before, so later puts win, and the fixed
	 * line keys set below override a line's own values.
	 */
	private List<Map<String, String>> rows(AccountEntryBundle bundle, List<AccountEntry> entries, boolean analytical, String decimalSeparator, String dateFormat) {
		// Day/month/year dates and comma decimals when the template leaves them null.
		SimpleDateFormat dates = new SimpleDateFormat(dateFormat != null ? dateFormat : "dd/MM/yyyy");
		String separator = decimalSeparator != null ? decimalSeparator : ",";
		Map<String, String> bundleValues = new HashMap<>();
		bundleValues.put("EXPORT_DATE_VARIABLE", dates.format(new Date()));
		bundleValues.put("LEDGER_CODE", bundle.getLedger() != null ? bundle.getLedger().getCode() : null);
		bundleValues.put("LEDGER_NAME", bundle.getLedger() != null ? bundle.getLedger().getName() : null);
		bundleValues.put("FINANCIAL_PERIOD", bundle.getFinancialPeriod() != null ? bundle.getFinancialPeriod().getName() : null);
		List<Map<String, String>> rows = new ArrayList<>();
		// Caches account lookups by account number for this call.
		Map<String, Account> accounts = new HashMap<>();
		for (AccountEntry entry : entries) {
			Map<String, String> entryValues = new HashMap<>(bundleValues);
			DocumentBean document = documentBeanDao.getById(entry.getDocumentBeanId());
			if (document != null) {
				// Document indexes go in first, so the name, type and every later key replace an
				// index of the same name.
				entryValues.putAll(IndexValues.all(document.getFlatDocumentIndexes(), 1));
				entryValues.put("DOCUMENT_NAME", document.getFileName());
				entryValues.put("DOCUMENT_TYPE", document.getDocumentType());
			}
			Buyer buyer = buyerDAO.getById(entry.getBuyerID());
			ThirdPart thirdPart = thirdPartDAO.getById(entry.getThirdPartID());
			entryValues.put("BUYER_NAME", buyer != null ? buyer.getName() : null);
			entryValues.put("THIRDPART_NAME", thirdPart != null ? thirdPart.getName() : null);
			entryValues.put("ENTRY_DATE_VARIABLE", entry.getEntryDate() != null ? dates.format(entry.getEntryDate()) : null);
			entryValues.put("PIECE_NUMBER", entry.getPieceNumber());
			// The first THIRDPART line gives the document-level personal and general numbers to
			// every line of the entry; with none, both are null.
			AccountEntryLine thirdLine = entry.getLines().stream().filter(l -> l.getLineType() == AccountEntryLine.LINE_TYPE.THIRDPART).findFirst().orElse(null);
			entryValues.put("DOCUMENT_PERSONAL_ACCOUNT_NUMBER", thirdLine != null ? thirdLine.getPersonalAccountNumber() : null);
			entryValues.put("DOCUMENT_GENERAL_ACCOUNT_NUMBER", thirdLine != null ? thirdLine.getAccountNumber() : null);
			// Counts lines per type within the entry: two THIRDPART lines get
			// LINE_NUMBER_OF_THIRDPART "1" and "2".
			Map<AccountEntryLine.LINE_TYPE, Integer> byType = new HashMap<>();
			for (int n = 0; n < entry.getLines().size(); n++) {
				AccountEntryLine line = entry.getLines().get(n);
				Map<String, String> v = new HashMap<>(entryValues);
				if (line.getValues() != null) {
					v.putAll(line.getValues());
				}
				v.put("LINE_NUMBER_IN_ENTRY", String.valueOf(n + 1));
				if (line.getLineType() != null) {
					String key = line.getLineType().name();
					v.put("LINE_NUMBER_OF_" + key, String.valueOf(byType.merge(line.getLineType(), 1, Integer::sum)));
					// A THIRDPART line sets PERSONAL_UNIT_LINE, other types their own name plus
					// _UNIT_LINE.
					v.put(key.replace("THIRDPART", "PERSONAL") + "_UNIT_LINE", String.valueOf(line.getUnit()));
				}
				v.put("DEBIT_VARIABLE", amount(line.getDebit(), separator));
				v.put("CREDIT_VARIABLE", amount(line.getCredit(), separator));
				// A line with both amounts zero counts as debit, since only a non-zero credit
				// gives "C".
				v.put("DEBIT_OR_CREDIT_VARIABLE", line.getCredit() != 0 ? "C" : "D");
				v.put("LABEL_DEBIT_CREDIT_VARIABLE", line.getCredit() != 0 ? "Credit" : "Debit");
				v.put("VAT_RATE_VARIABLE", line.getVatRate() != null ? amount(line.getVatRate(), separator) : null);
				v.put("LABEL_VARIABLE", line.getLabel());
				v.put("ACCOUNT_VARIABLE", line.getAccountNumber());
				v.put("ACCOUNT_NUMBER", line.getAccountNumber());
				v.put("PERSONAL_ACCOUNT_VARIABLE", line.getPersonalAccountNumber());
				v.put("PERSONAL_ACCOUNT_NUMBER", line.getPersonalAccountNumber());
				v.put("PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", StringUtils.defaultIfEmpty(line.getPersonalAccountNumber(), line.getAccountNumber()));
				// No lookup without an account number or buyer; computeIfAbsent stores no null, so
				// a number not found is queried again for each line using it.
				Account account = line.getAccountNumber() == null || entry.getBuyerID() == null ? null
						: accounts.computeIfAbsent(line.getAccountNumber(), k -> accountDAO.getAccountByAccountNumber(k, entry.getBuyerID(), true));
				v.put("ACCOUNT_LABEL", account != null ? account.getLabel() : line.getAccountLabel());
				v.put("ACCOUNT_ADDITIONAL_INFORMATION", account != null && account.getAdditionalInformation() != null ? String.join(" ", account.getAdditionalInformation().values()) : null);
				// Analytical templates emit one row per share, each a copy of the line values, so
				// a line split over two sections gives two rows; otherwise one row per line.
				if (analytical && line.getAnalyticalLines() != null && !line.getAnalyticalLines().isEmpty()) {
					for (AnalyticalLine share : line.getAnalyticalLines()) {
						Map<String, String> a = new HashMap<>(v);
						a.put("ANALYTIC_AMOUNT", amount(share.getAmount(), separator));
						a.put("ANALYTIC_PERCENT", amount(share.getPercent(), separator));
						a.put("ANALYTIC_PLAN_CODE", share.getPlanCode());
						a.put("ANALYTIC_PLAN_NAME", share.getPlanName());
						a.put("ANALYTIC_SECTION_CODE", share.getSectionCode());
						a.put("ANALYTIC_SECTION_NAME", share.getSectionName());
						a.put("ANALYTIC_SECTION_GROUP_NAME", share.getGroupName());
						rows.add(a);
					}
				} else {
					rows.add(v);
				}
			}
		}
		return rows;
	}

	private static void line(StringBuilder sb, String format, Map<String, String> values, String eol) {
		// A null or empty format adds nothing, not even a line separator.
		if (StringUtils.isNotEmpty(format)) {
			sb.append(IndexValues.format(format, values)).append(eol);
		}
	}

	private static String amount(double value, String separator) {
		// Rounded to two decimals, dot from Locale.ROOT swapped for the separator, no grouping:
		// 1234.5 with "," gives "1234,50".
		return String.format(Locale.ROOT, "%.2f", value).replace(".", separator);
	}
}
