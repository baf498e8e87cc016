/*
 * Learns one template of account entries per auxiliary account found in an FEC file and attaches
 * it to the matching third party of a buyer. sendAnalyseFECFile claims a per-host flag and hands
 * the analysis to the capture actor as an AccountingTaskCommand, with a second callback that
 * deletes the file and clears the flag. analyse parses the rows and groups them into entries by
 * journal code and entry number. It then tallies, per auxiliary account, the charge and VAT
 * accounts that appear beside it. learn finds or creates the third party and writes the template,
 * and the count of learnt templates feeds the task message and a log entry.
 */
package com.drarotro.easycapture.core.services.accounting.templatebuilder;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.accounting.AccountingTaskCommand;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IndexValues;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.pekko.actor.typed.ActorRef;
import org.bson.types.ObjectId;

/** Learns templates of account entries from a French FEC file. */
public class TemplateAEBuilderService implements ITemplateAEBuilderService {

	private final HostContext hostContext;
	private final ThirdPartDAOFactory thirdPartDAOFactory;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final IAccountServiceFactory accountServiceFactory;
	private final ILogServiceFactory logServiceFactory;
	private final ActorRef<OBCommand> captureActor;

	@Inject
	public TemplateAEBuilderService(@Assisted HostContext hostContext, ThirdPartDAOFactory thirdPartDAOFactory,
			IThirdPartServiceFactory thirdPartServiceFactory, IBuyerServiceFactory buyerServiceFactory, IAccountServiceFactory accountServiceFactory, ILogServiceFactory logServiceFactory,
			ActorRef<OBCommand> captureActor) {
		this.hostContext = hostContext;
		this.thirdPartDAOFactory = thirdPartDAOFactory;
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.buyerServiceFactory = buyerServiceFactory;
		this.accountServiceFactory = accountServiceFactory;
		this.logServiceFactory = logServiceFactory;
		this.captureActor = captureActor;
	}

	@Override
	public void sendAnalyseFECFile(File file, String buyerId, boolean override, OBUser user, String sessionID) throws OBAlreadyProcessingException {
		// The flag lives in host state under a fixed key, so at most one FEC analysis runs per
		// host; AtomicBoolean::new supplies a false flag when the host has none yet.
		AtomicBoolean running = hostContext.getState("accounting.fec.running", AtomicBoolean::new);
		// compareAndSet makes the check and the claim one atomic step, so two concurrent calls
		// cannot both pass; the caller that loses gets OBAlreadyProcessingException.
		if (!running.compareAndSet(false, true)) {
			throw new OBAlreadyProcessingException("An FEC analysis is already running");
		}
		// The first lambda runs the analysis and builds the result text, so 3 learnt gives "3
		// templates of account entries learnt". The second lambda deletes the uploaded file and is
		// the only place the flag is cleared once a start has succeeded.
		captureActor.tell(new AccountingTaskCommand(hostContext, sessionID, "FEC analysis", () -> analyse(file, buyerId, override, user) + " templates of account entries learnt", () -> {
			file.delete();
			running.set(false);
		}));
	}

	/**
	 * Tallies for one auxiliary account: the last seen label, collective account and ledger, the
	 * side of the last charge line, and how often each charge and VAT account appeared in its
	 * entries.
	 */
	private static final class Usage {
		String label;
		String collective;
		Ledger ledger = new Ledger();
		/**
		 * DEBIT stays only when no charge line was seen, and learn skips such usages anyway
		 * because charges is then empty.
		 */
		Meaning meaning = Meaning.DEBIT;
		Map<String, Integer> charges = new HashMap<>();
		Map<String, Integer> vats = new HashMap<>();
	}

	private long analyse(File file, String buyerId, boolean override, OBUser user) throws Exception {
		Buyer buyer = buyerServiceFactory.create(hostContext).getBuyerByID(buyerId);
		if (buyer == null) {
			throw new IllegalArgumentException("Unknown buyer " + buyerId);
		}
		// The whole file is read into memory as UTF-8 before any parsing.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		String first = lines.isEmpty() ? "" : lines.get(0);
		// The separator is chosen from the header line alone: a pipe anywhere in it selects pipe
		// splitting (escaped for the regex), otherwise tab is used; an empty file has no data rows
		// and so learns nothing.
		String separator = first.contains("|") ? "\\|" : "\t";
		// A leading byte-order mark is stripped so the first column name still matches; the limit
		// of -1 keeps trailing empty fields, so indexes stay aligned with the header.
		String[] header = first.replace("\uFEFF", "").split(separator, -1);
		Map<String, Integer> columns = new HashMap<>();
		for (int i = 0; i < header.length; i++) {
			// Names are trimmed and lowercased, so "JournalCode" matches the lookup "journalcode";
			// if a name appears twice, the later index wins.
			columns.put(header[i].trim().toLowerCase(), i);
		}
		// LinkedHashMap keeps entries in file order. The key joins journal code and entry number,
		// e.g. "AC/12", so rows of one entry are grouped even when they are not adjacent.
		Map<String, List<String[]>> entries = new LinkedHashMap<>();
		for (int i = 1; i < lines.size(); i++) {
			if (lines.get(i).isBlank()) {
				continue;
			}
			String[] row = lines.get(i).split(separator, -1);
			entries.computeIfAbsent(cell(row, columns, "journalcode") + "/" + cell(row, columns, "ecriturenum"), k -> new ArrayList<>()).add(row);
		}
		Map<String, Usage> usages = new LinkedHashMap<>();
		for (List<String[]> rows : entries.values()) {
			// Each row carrying an auxiliary account is treated as a third-party line, and the
			// other rows of the same entry are scanned as its counterparts.
			for (String[] third : rows) {
				String aux = cell(third, columns, "compauxnum");
				if (aux.isEmpty()) {
					continue;
				}
				// Usages are keyed by auxiliary account across all entries; label, collective
				// account and ledger are overwritten each time, so the last entry in file order
				// wins.
				Usage usage = usages.computeIfAbsent(aux, k -> new Usage());
				usage.label = cell(third, columns, "compauxlib");
				usage.collective = cell(third, columns, "comptenum");
				usage.ledger.setCode(cell(third, columns, "journalcode"));
				usage.ledger.setName(cell(third, columns, "journallib"));
				for (String[] row : rows) {
					String account = cell(row, columns, "comptenum");
					// Rows that have their own auxiliary account, or no account at all, are not
					// counted as counterparts.
					if (!cell(row, columns, "compauxnum").isEmpty() || account.isEmpty()) {
						continue;
					}
					// Accounts starting with 445 count as VAT, other accounts starting with 4 or 5
					// are ignored, and all the rest count as charges. For example, 607000 and
					// 445660 beside a supplier line each add one to their tally.
					if (account.startsWith("445")) {
						usage.vats.merge(account, 1, Integer::sum);
					} else if (!account.startsWith("4") && !account.startsWith("5")) {
						usage.charges.merge(account, 1, Integer::sum);
						// The side comes from the last charge line seen: a debit that parses to a
						// non-zero amount gives DEBIT, while null or zero gives CREDIT.
						Double debit = IndexValues.amount(cell(row, columns, "debit"));
						usage.meaning = debit != null && debit != 0 ? Meaning.DEBIT : Meaning.CREDIT;
					}
				}
			}
		}
		// count is a terminal operation, so learn runs for every usage in insertion order and only
		// true results are counted. Third parties can be created even when no template is learnt
		// for them.
		long learnt = usages.entrySet().stream().filter(e -> learn(buyer, e.getKey(), e.getValue(), override, user)).count();
		// Runs once, after all learning, so it sees every third party created above.
		accountServiceFactory.create(hostContext).refreshCollectiveAccount(buyerId);
		// The user may be null, in which case the log carries no login.
		logServiceFactory.create(hostContext).sendAddLog(new Log("FEC analysed: " + learnt + " templates of account entries learnt", Log.ACTION.UPDATE, Log.TOPIC.THIRDPART, buyerId,
				user != null ? user.getLogin() : null));
		return learnt;
	}

	/**
	 * Returns true only when a new template was written for this auxiliary account.
	 */
	private boolean learn(Buyer buyer, String aux, Usage usage, boolean override, OBUser user) {
		String buyerId = buyer.getIdString();
		String charge = mostUsed(usage.charges);
		IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);
		// Looks up a non-deleted third party of this buyer whose personal account equals the
		// auxiliary account.
		ThirdPart thirdPart = thirdPartDAOFactory.create(hostContext).findOne(Filters.and(Filters.eq("buyerID", buyerId), Filters.eq("personalAccount", aux), Filters.ne("deleted", true)));
		if (thirdPart == null) {
			// A missing third party is created even if no template follows. It is named by the FEC
			// label, or by the auxiliary account when the label is blank, and is typed CUSTOMER
			// for a collective account starting with 411, else the supplier type.
			thirdPart = new ThirdPart();
			thirdPart.setName(usage.label.isEmpty() ? aux : usage.label);
			thirdPart.setBuyerID(buyerId);
			thirdPart.setPartType(usage.collective.startsWith("411") ? "CUSTOMER" : AccountService.SUPPLIER_TYPE);
			thirdPart.setPersonalAccount(aux);
			thirdPartService.addUpdateThirdPart(thirdPart, buyer, user);
		}
		// Nothing is learnt without a charge account, nor over existing templates unless override
		// is set; with override set, the existing templates are replaced, not merged.
		if (charge == null || (!override && ObjectUtils.isNotEmpty(thirdPart.getTemplateAccountEntry()))) {
			return false;
		}
		TemplateAEPart part = new TemplateAEPart();
		// New ObjectId hex strings give the part and the template their ids.
		part.setId(new ObjectId().toHexString());
		part.setName(usage.ledger.getName());
		part.setLedger(usage.ledger);
		part.setMeaning(usage.meaning);
		part.setChargeAccount(charge);
		// The VAT account is null when no 445 line was seen.
		part.setVatAccount(mostUsed(usage.vats));
		part.setThirdPartAccount(usage.collective);
		TemplateAccountEntry template = new TemplateAccountEntry();
		template.setId(new ObjectId().toHexString());
		template.setName("FEC " + usage.ledger.getCode());
		template.setBuyerID(buyerId);
		template.getTemplateAEParts().add(part);
		// The new list drops any previous templates, and the new template becomes the default.
		thirdPart.setTemplateAccountEntry(new ArrayList<>(List.of(template)));
		thirdPart.setDefaultAccountTemplate(template.getId());
		thirdPartService.saveThirdPart(thirdPart);
		return true;
	}

	/**
	 * Returns the key with the highest count, or null for an empty map. On a tie, the first key in
	 * HashMap iteration order wins, which is not file order.
	 */
	private static String mostUsed(Map<String, Integer> counts) {
		return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
	}

	/**
	 * A missing column or a short row gives an empty string, so callers test isEmpty rather than
	 * null; present values are trimmed.
	 */
	private static String cell(String[] row, Map<String, Integer> columns, String name) {
		Integer i = columns.get(name);
		return i != null && i < row.length ? row[i].trim() : "";
	}
}
