/*
 * Reads accounts through an import template and saves them for one or more buyers. The source can
 * be a delimited text file, an XML file queried with XPath, a JDBC query or a company opened by
 * name. A text template can also carry a second file of analytical plans and sections.
 * prepareImportAccounts previews the accounts without saving, while startImportAccounts checks the
 * template and buyers and then queues importAccounts on the capture actor. sources merges the
 * template's paths with those in the parameter, and readAccounts turns any source into Account
 * objects through add.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalPlan;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE;
import com.drarotro.easycapture.core.accounting.template.imports.xml.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.services.accounting.AccountingTaskCommand;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownService;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.accounting.aimport.importer.AccountingImportParameter;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.pekko.actor.typed.ActorRef;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubs.sage.SageCompany;

/** Imports accounts (and analytical sections) with an import template. */
public class AccountingImportService implements IAccountingImportService {

	private final HostContext hostContext;
	private final AccountTemplateImportDAO templateDAO;
	private final AccountDAO accountDAO;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final IAccountServiceFactory accountServiceFactory;
	private final IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory;
	private final ILogServiceFactory logServiceFactory;
	/**
	 * startImportAccounts returns once its task is sent to this actor, before any account is read.
	 */
	private final ActorRef<OBCommand> captureActor;

	@Inject
	public AccountingImportService(@Assisted HostContext hostContext, AccountTemplateImportDAOFactory templateDAOFactory, AccountDAOFactory accountDAOFactory,
			IBuyerServiceFactory buyerServiceFactory, IAccountServiceFactory accountServiceFactory, IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory,
			ILogServiceFactory logServiceFactory, ActorRef<OBCommand> captureActor) {
		this.hostContext = hostContext;
		this.templateDAO = templateDAOFactory.create(hostContext);
		this.accountDAO = accountDAOFactory.create(hostContext);
		this.buyerServiceFactory = buyerServiceFactory;
		this.accountServiceFactory = accountServiceFactory;
		this.analyticalBreakDownServiceFactory = analyticalBreakDownServiceFactory;
		this.logServiceFactory = logServiceFactory;
		this.captureActor = captureActor;
	}

	/**
	 * Throws an OBException naming the id when the DAO has no such template, so callers never hold
	 * a null template.
	 */
	private AccountsTemplateImport template(String id) throws OBException {
		return Optional.ofNullable(templateDAO.getById(id)).orElseThrow(() -> new OBException("Unknown import template: " + id));
	}

	/** When the source is readable without upload, the accounts it would import. */
	@Override
	public Map<String, Object> prepareImportAccounts(AccountingImportParameter parameter, Buyer buyer) throws OBException {
		// The template is checked before the buyer, so an unknown template is reported even when
		// the buyer is also missing.
		AccountsTemplateImport template = template(parameter.importTemplateID());
		if (buyer == null) {
			throw new OBException("Unknown buyer");
		}
		Map<TXT_IMPORT_TYPE, File> sources = sources(template, parameter);
		Map<String, Object> preparation = new HashMap<>();
		preparation.put("importFilesPath", sources);
		// sourceReachable stays false unless the accounts below are read without error.
		preparation.put("sourceReachable", false);
		File file = sources.get(TXT_IMPORT_TYPE.Account);
		// Text and XML templates need a file on disk, so a missing Account source, or one that is
		// not a regular file, ends the preview with an upload message. The other template types
		// are read without any file.
		if ((template instanceof AccountsTemplateImportTxtCSV || template instanceof AccountsTemplateImportXML) && (file == null || !file.isFile())) {
			preparation.put("message", "Upload a file to import");
			return preparation;
		}
		// Any failure while reading, from a bad path to a query error, becomes a message in the
		// map, so an unreadable source does not make the preview throw.
		try {
			preparation.put("accounts", readAccounts(template, file));
			preparation.put("sourceReachable", true);
		} catch (Exception e) {
			preparation.put("message", "Cannot read source: " + e.getMessage());
		}
		return preparation;
	}

	/** The template's files, overridden by those of the parameter. */
	private static Map<TXT_IMPORT_TYPE, File> sources(AccountsTemplateImport template, AccountingImportParameter parameter) {
		// Later steps overwrite earlier ones for the same key: template paths first, then the
		// parameter's path map, then the single uploaded file. For example, a template Account
		// path a.csv plus an uploaded b.csv with no import type gives Account → b.csv.
		Map<TXT_IMPORT_TYPE, File> sources = new EnumMap<>(TXT_IMPORT_TYPE.class);
		if (template instanceof AccountsTemplateImportTxtCSV txt && txt.getFilePaths() != null) {
			txt.getFilePaths().forEach((k, v) -> sources.put(k, new File(v)));
		} else if (template instanceof AccountsTemplateImportXML xml && xml.getFilePath() != null) {
			sources.put(TXT_IMPORT_TYPE.Account, new File(xml.getFilePath()));
		}
		if (parameter.importFilesPath() != null) {
			parameter.importFilesPath().forEach((k, v) -> sources.put(k, new File(v)));
		}
		if (parameter.importFile() != null) {
			// An upload without an import type counts as the accounts file.
			sources.put(parameter.importType() != null ? parameter.importType() : TXT_IMPORT_TYPE.Account, parameter.importFile());
		}
		return sources;
	}

	@Override
	public void startImportAccounts(AccountingImportParameter parameter) throws OBException {
		AccountsTemplateImport template = template(parameter.importTemplateID());
		// Checked before queuing, so a bad request fails in the caller instead of inside the
		// background task.
		if (parameter.buyerIDs() == null || parameter.buyerIDs().isEmpty()) {
			throw new OBException("No buyer to import into");
		}
		for (String buyerID : parameter.buyerIDs()) {
			// Any unknown buyer aborts the whole request before anything is queued.
			if (buyerServiceFactory.create(hostContext).getBuyerByID(buyerID) == null) {
				throw new OBException("Unknown buyer: " + buyerID);
			}
		}
		// The task's result text is the imported count followed by " accounts imported"; the
		// trailing empty lambda is the command's second callback, which does nothing here.
		captureActor.tell(new AccountingTaskCommand(hostContext, parameter.sessionID(), "Import of accounts", () -> importAccounts(template, parameter) + " accounts imported", () -> {
		}));
	}

	@Override
	public int importAccounts(AccountsTemplateImport template, AccountingImportParameter parameter) throws Exception {
		// Sources are resolved once and used for every buyer, so each buyer receives the same
		// rows.
		Map<TXT_IMPORT_TYPE, File> sources = sources(template, parameter);
		int count = 0;
		for (String buyerID : parameter.buyerIDs()) {
			if (parameter.deleteAccountsBeforeImport()) {
				// Removes every account stored for this buyer before the new ones are read.
				accountDAO.deleteMany(Filters.eq("buyerID", buyerID));
			}
			// A text template reads accounts only when it has an Account file, so it may import
			// analytical sections alone; the other template types always read accounts.
			if (!(template instanceof AccountsTemplateImportTxtCSV) || sources.containsKey(TXT_IMPORT_TYPE.Account)) {
				// The source is read again for each buyer, so every buyer gets fresh Account
				// objects and setting one buyer's ids in save cannot alter another buyer's list.
				count += save(buyerID, readAccounts(template, sources.get(TXT_IMPORT_TYPE.Account)));
			}
			// Analytical sections come only from text templates that have an Analytical file.
			if (template instanceof AccountsTemplateImportTxtCSV txt && sources.containsKey(TXT_IMPORT_TYPE.Analytical)) {
				importAnalytical(buyerID, txt, sources.get(TXT_IMPORT_TYPE.Analytical));
			}
		}
		// Logged once after all buyers. The count sums over buyers, so two buyers with 50 rows
		// each log 100. Without a user, "scheduler" is recorded as author.
		logServiceFactory.create(hostContext).sendAddLog(new Log(count + " accounts imported with template " + template.getName(), Log.ACTION.ADD, Log.TOPIC.ACCOUNTS,
				template.getIdString(), parameter.user() != null ? parameter.user().getLogin() : "scheduler"));
		return count;
	}

	/**
	 * Upserts each account: one matching the buyer, number and personal flag lends its id, so the
	 * save replaces it; otherwise the id is set to null for a new record. Collective accounts are
	 * refreshed once after the batch. The return is the number of accounts read, not the number
	 * newly created.
	 */
	private int save(String buyerID, List<Account> accounts) {
		for (Account account : accounts) {
			account.setBuyerID(buyerID);
			Account existing = accountDAO.getByNumber(buyerID, account.getNumber(), account.isPersonalAccount());
			account.setId(existing != null ? existing.getId() : null);
			accountDAO.save(account);
		}
		accountServiceFactory.create(hostContext).refreshCollectiveAccount(buyerID);
		return accounts.size();
	}

	/**
	 * Picks the reader by template type, and any other type gives an empty list. Every row goes
	 * through add, which drops rows without a number.
	 */
	private List<Account> readAccounts(AccountsTemplateImport template, File file) throws Exception {
		List<Account> accounts = new ArrayList<>();
		if (template instanceof AccountsTemplateImportTxtCSV txt) {
			for (String[] row : readRows(txt, file)) {
				// Columns are zero-based indices, and cell turns a negative or out-of-range index
				// into null.
				add(accounts, cell(row, txt.getNumberColumn()), cell(row, txt.getLabelColumn()), cell(row, txt.getTypeColumn()), cell(row, txt.getCollectiveColumn()));
			}
		} else if (template instanceof AccountsTemplateImportXML xml) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A file that contains a DOCTYPE declaration fails to parse, and secure processing
			// switches on the parser's processing limits.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			XPath xpath = XPathFactory.newInstance().newXPath();
			// The account path selects one node per account, and the field paths below are
			// evaluated relative to that node.
			NodeList nodes = (NodeList) xpath.evaluate(xml.getAccountPath(), factory.newDocumentBuilder().parse(file), XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// An empty field path gives null without evaluating. A path that matches nothing
				// gives empty text, which add treats like a missing value for the number, type and
				// collective fields.
				add(accounts, text(xpath, xml.getNumberPath(), node), text(xpath, xml.getLabelPath(), node), text(xpath, xml.getTypePath(), node), text(xpath, xml.getCollectivePath(), node));
			}
		} else if (template instanceof AccountsTemplateImportBDDSQL sql) {
			// Loads the driver class by name before connecting. An unknown name throws
			// ClassNotFoundException, which the preview catches and importAccounts passes on.
			Class.forName(sql.getDriver());
			try (Connection connection = DriverManager.getConnection(sql.getUrl(), sql.getUser(), sql.getPassword());
					ResultSet rs = connection.createStatement().executeQuery(sql.getQuery())) {
				while (rs.next()) {
					// The number and label columns are always read by name, while an empty type or
					// collective column name gives null for that field.
					add(accounts, rs.getString(sql.getNumberColumn()), rs.getString(sql.getLabelColumn()), column(rs, sql.getTypeColumn()), column(rs, sql.getCollectiveColumn()));
				}
			}
		} else if (template instanceof AccountsTemplateImportSageOMC sage) {
			for (String[] a : SageCompany.open(sage.getCompanyName()).getAccounts()) {
				// Each company row gives number, label and collective account at positions 0, 1
				// and 2, and no type is read.
				add(accounts, a[0], a[1], null, a[2]);
			}
		}
		return accounts;
	}

	/**
	 * Blank numbers drop the row. The number and label are trimmed, and a blank type or collective
	 * becomes null. An account is personal exactly when it names a collective account: collective
	 * " C1 " gives a personal account under C1.
	 */
	private static void add(List<Account> accounts, String number, String label, String type, String collective) {
		if (StringUtils.isBlank(number)) {
			return;
		}
		Account account = new Account();
		account.setNumber(number.trim());
		account.setLabel(StringUtils.trim(label));
		account.setType(StringUtils.trimToNull(type));
		account.setCollectiveAccountNumber(StringUtils.trimToNull(collective));
		account.setPersonalAccount(account.getCollectiveAccountNumber() != null);
		accounts.add(account);
	}

	private static String text(XPath xpath, String path, Node node) throws Exception {
		return StringUtils.isEmpty(path) ? null : xpath.evaluate(path, node);
	}

	private static String column(ResultSet rs, String name) throws Exception {
		return StringUtils.isEmpty(name) ? null : rs.getString(name);
	}

	/**
	 * A short row gives null for columns it lacks instead of throwing.
	 */
	private static String cell(String[] row, int column) {
		return column >= 0 && column < row.length ? row[column] : null;
	}

	private static List<String[]> readRows(AccountsTemplateImportTxtCSV template, File file) throws Exception {
		// The encoding defaults to UTF-8 when the template leaves it empty, and the whole file is
		// read into memory.
		List<String> lines = Files.readAllLines(file.toPath(), Charset.forName(StringUtils.defaultIfEmpty(template.getEncoding(), "UTF-8")));
		// The header count is clamped to 0..size, so a negative count skips nothing and a count
		// past the end leaves no rows. Blank lines are dropped, and the separator defaults to ";".
		return lines.subList(Math.min(Math.max(template.getHeaderLines(), 0), lines.size()), lines.size()).stream().filter(l -> !l.isBlank())
				.map(l -> split(l, StringUtils.defaultIfEmpty(template.getSeparator(), ";"))).toList();
	}

	/** One delimited line; a field may be quoted with double quotes ("" inside is a quote). */
	private static String[] split(String line, String separator) {
		// The lookahead splits only at separators followed by an even number of quotes up to the
		// line end, that is, outside quotes: with ";", a;"b;c";d gives a, b;c and d. Pattern.quote
		// keeps separators such as "|" literal, and the -1 limit keeps trailing empty fields, so
		// a;b; gives three cells.
		return Arrays.stream(line.split(Pattern.quote(separator) + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1))
				.map(c -> c.length() > 1 && c.startsWith("\"") && c.endsWith("\"") ? c.substring(1, c.length() - 1).replace("\"\"", "\"") : c).toArray(String[]::new);
	}

	/**
	 * Groups section rows by plan code in file order, keeping the first plan name seen per code,
	 * then writes one plan per code. Settings the file lacks, namely ventilation class, mandatory
	 * flag, group details and grid, come from the buyer's existing plan with that code. A new plan
	 * gets empty, false, null and null instead. Each plan's sections are replaced by the file's
	 * rows, not merged.
	 */
	private void importAnalytical(String buyerID, AccountsTemplateImportTxtCSV template, File file) throws Exception {
		Map<String, String> planNames = new HashMap<>();
		Map<String, List<Section>> sections = new LinkedHashMap<>();
		for (String[] row : readRows(template, file)) {
			String plan = cell(row, template.getPlanCodeColumn());
			String code = cell(row, template.getSectionCodeColumn());
			// Rows without a plan code or section code are skipped. The plan code is used as
			// written as the key, while the section code is trimmed.
			if (!StringUtils.isAnyBlank(plan, code)) {
				planNames.putIfAbsent(plan, cell(row, template.getPlanNameColumn()));
				Section section = new Section();
				section.setCode(code.trim());
				section.setLabel(cell(row, template.getSectionNameColumn()));
				sections.computeIfAbsent(plan, p -> new ArrayList<>()).add(section);
			}
		}
		IAnalyticalBreakDownService service = analyticalBreakDownServiceFactory.create(hostContext);
		// Read once before the loop, and existing settings come from this snapshot, while each add
		// call below reads and saves the stored breakdown again.
		AAnalyticalBreakdown breakdown = service.getAnalyticalBreakDownByBuyer(buyerID);
		sections.forEach((plan, list) -> {
			AnalyticalPlan old = breakdown == null ? null : breakdown.getPlans().stream().filter(p -> plan.equals(p.getCode())).findFirst().orElse(null);
			service.addAnalyticalBreakdownPartToBuyer(buyerID, old != null ? old.getVentilationClass() : "", planNames.get(plan), plan, old != null && old.isMandatory(),
					old != null ? old.getGroupSectionDetails() : null, list.toArray(new Section[0]), old != null ? old.getVentilateGrid() : null);
		});
	}
}
