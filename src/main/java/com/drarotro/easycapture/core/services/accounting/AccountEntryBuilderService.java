/*
 * Turns a captured document into account entries. build gathers the inputs into an
 * AEBuilderParams: the stored document, merged indexes, buyer, third party, template parts and the
 * buyer's accounting configuration. generateAccountEntry then makes one entry per part, each with
 * a charge line, an optional VAT line and a balancing third-party line. It labels every line
 * through getLabelFromFormat and splits the charge line over analytical sections with
 * autoApplyAnalyticalBreakdown. Every service and DAO is created for the same host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalPlan;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.PercentVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.AnalyticalLine;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/** Builds the account entries of a document. */
public class AccountEntryBuilderService implements IAccountEntryBuilderService {

	private final HostContext hostContext;
	private final DocumentBeanDaoFactory documentBeanDaoFactory;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final IAccountingConfigurationServiceFactory configurationServiceFactory;
	private final IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory;
	private final AccountDAO accountDAO;

	@Inject
	public AccountEntryBuilderService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory, IBuyerServiceFactory buyerServiceFactory,
			IThirdPartServiceFactory thirdPartServiceFactory, IAccountingConfigurationServiceFactory configurationServiceFactory,
			IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory, AccountDAOFactory accountDAOFactory) {
		this.hostContext = hostContext;
		this.documentBeanDaoFactory = documentBeanDaoFactory;
		this.buyerServiceFactory = buyerServiceFactory;
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.configurationServiceFactory = configurationServiceFactory;
		this.analyticalBreakDownServiceFactory = analyticalBreakDownServiceFactory;
		// The account DAO is built once here and reused for every account lookup this service
		// makes.
		this.accountDAO = accountDAOFactory.create(hostContext);
	}

	@Override
	public AEBuilderParams build(String idDocument, FlatDocumentIndexes indexes, String buyerID, String thirdPartID, String parentTemplateID, List<TemplateAEPart> parts, OBUser user) {
		// The document may be absent; each later use of it checks for null.
		DocumentBean document = documentBeanDaoFactory.create(hostContext).getById(idDocument);
		List<AIndexInfo> merged = new ArrayList<>();
		// Indexes passed by the caller come first, then those stored on the document, and both
		// sets are kept; a null side is skipped.
		for (FlatDocumentIndexes f : Arrays.asList(indexes, document != null ? document.getFlatDocumentIndexes() : null)) {
			if (f != null && f.getIndexes() != null) {
				merged.addAll(f.getIndexes());
			}
		}
		// An explicit buyer id wins over the document's buyer; the same rule picks the third party
		// below.
		Buyer buyer = buyerServiceFactory.create(hostContext).getBuyerByID(buyerID != null ? buyerID : document != null && document.getBuyer() != null ? document.getBuyer().getIdString() : null);
		ThirdPart thirdPart = thirdPartServiceFactory.create(hostContext)
				.getThirdPartById(thirdPartID != null ? thirdPartID : document != null && document.getThirdPart() != null ? document.getThirdPart().getIdString() : null);
		// A non-null parts list is kept even when empty, and generateAccountEntry then uses one
		// default part. The third party's template is read only when parts is null.
		return new AEBuilderParams(document, new FlatDocumentIndexes(merged), buyer, thirdPart, parts != null ? parts : thirdPartParts(thirdPart),
				configurationServiceFactory.create(hostContext).getConfig(buyer));
	}

	/** Of the third party's default template, else its first one. */
	private static List<TemplateAEPart> thirdPartParts(ThirdPart thirdPart) {
		if (thirdPart == null || ObjectUtils.isEmpty(thirdPart.getTemplateAccountEntry())) {
			return List.of();
		}
		// Picks the template whose id equals the default template id, else the first stored one; a
		// null template or null parts give an empty list.
		TemplateAccountEntry template = thirdPart.getTemplateAccountEntry().stream().filter(t -> t != null && Objects.equals(t.getId(), thirdPart.getDefaultAccountTemplate())).findFirst()
				.orElse(thirdPart.getTemplateAccountEntry().get(0));
		return template != null && template.getTemplateAEParts() != null ? template.getTemplateAEParts() : List.of();
	}

	@Override
	public List<AccountEntry> generateAccountEntry(AEBuilderParams params) {
		// With no parts, one new part stands in, so the amount indexes named in the configuration
		// can still produce an entry.
		List<TemplateAEPart> parts = ObjectUtils.isNotEmpty(params.parts()) ? params.parts() : List.of(new TemplateAEPart());
		GeneralAccountingConfiguration cfg = params.configuration();
		List<AccountEntry> entries = new ArrayList<>();
		for (TemplateAEPart part : parts) {
			Double ht = amount(params, part.getAmountIndexID(), cfg.getHtIndexID());
			Double vat = amount(params, part.getVatIndexID(), cfg.getVatIndexID());
			Double ttc = amount(params, part.getTotalIndexID(), cfg.getTtcIndexID());
			// Without a net or a total amount there is nothing to post, so the part gives no
			// entry.
			if (ht == null && ttc == null) {
				continue;
			}
			// Missing amounts are derived. A total of 120 with VAT 20 gives a net of 100, and a
			// total of 120 with no VAT gives a net of 120 and VAT 0. A net of 100 with a total of
			// 120 gives VAT 20, and a net alone gives VAT 0.
			if (ht == null) {
				ht = ttc - (vat != null ? vat : 0);
			}
			if (vat == null) {
				vat = ttc != null ? ttc - ht : 0;
			}
			// The part's percent scales every line: 50 posts half of the net and half of the VAT.
			double share = part.getPercent() / 100d;
			Meaning meaning = part.getMeaning() != null ? part.getMeaning() : Meaning.DEBIT;
			// A part without a ledger falls back to the buyer's first ledger, or to none.
			Ledger ledger = part.getLedger() != null ? part.getLedger()
					: params.buyer() != null && ObjectUtils.isNotEmpty(params.buyer().getLedgers()) ? params.buyer().getLedgers().get(0) : null;

			AccountEntry entry = new AccountEntry();
			entry.setDocumentBeanId(params.document() != null ? params.document().getIdString() : null);
			entry.setBuyerID(params.buyer() != null ? params.buyer().getIdString() : null);
			entry.setThirdPartID(params.thirdPart() != null ? params.thirdPart().getIdString() : null);
			entry.setTemplateAEPartID(part.getId());
			entry.setLedger(ledger);
			// The document number and entry date come from unit 1 of the indexes the configuration
			// names.
			entry.setDocumentNumber(IndexValues.get(params.indexes(), cfg.getDocumentNumberIndexID(), 1));
			entry.setEntryDate(IndexValues.date(IndexValues.get(params.indexes(), cfg.getDateIndexID(), 1)));
			if (params.buyer() != null && params.buyer().getFinancialPeriods() != null) {
				// Attaches the first buyer period whose contains accepts the entry date; no period
				// is set when none matches.
				params.buyer().getFinancialPeriods().stream().filter(f -> f != null && f.contains(entry.getEntryDate())).findFirst().ifPresent(entry::setFinancialPeriod);
			}

			// An empty charge account on the part falls back to the configuration's default.
			AccountEntryLine charge = new AccountEntryLine(AccountEntryLine.LINE_TYPE.CHARGE, StringUtils.defaultIfEmpty(part.getChargeAccount(), cfg.getDefaultChargeAccount()), meaning, ht * share);
			entry.getLines().add(charge);
			// The VAT line is left out when the scaled VAT rounds to zero.
			if (AccountEntryLine.round(vat * share) != 0) {
				// Without a rate on the part, the rate is derived as a percent to one decimal: a
				// net of 100 with VAT 5.5 gives 5.5, and with VAT 20 gives 20.0. A zero net leaves
				// the rate null.
				Double rate = part.getVatRate() != null ? part.getVatRate() : ht != 0 ? Math.round(vat / ht * 1000d) / 10d : null;
				AccountEntryLine vatLine = new AccountEntryLine(AccountEntryLine.LINE_TYPE.VAT, StringUtils.defaultIfEmpty(part.getVatAccountForRate(rate), cfg.getDefaultVatAccount()), meaning, vat * share);
				vatLine.setVatRate(rate);
				entry.getLines().add(vatLine);
			}
			// Lines on the entry's meaning add and other lines subtract, so the third-party line
			// balances them. A net of 100, VAT 20 and percent 50 give a charge of 50, VAT of 10
			// and a third-party line of 60 on the opposite meaning.
			double total = entry.getLines().stream().mapToDouble(l -> l.getMeaning() == meaning ? l.getAmount() : -l.getAmount()).sum();
			AccountEntryLine third = new AccountEntryLine(AccountEntryLine.LINE_TYPE.THIRDPART, null, meaning.opposite(), total);
			String personal = params.thirdPart() != null ? params.thirdPart().getPersonalAccount() : null;
			third.setPersonalAccountNumber(personal);
			// The personal account is looked up only when the third party has one and the entry
			// has a buyer.
			Account personalAccount = personal != null && entry.getBuyerID() != null ? accountDAO.getPersonalAccountByAccountNumber(personal, entry.getBuyerID(), true) : null;
			// The account is the part's third-party account, else the collective account of the
			// personal account, else the configuration's default.
			third.setAccountNumber(StringUtils.defaultIfEmpty(part.getThirdPartAccount(), StringUtils.defaultIfEmpty(personalAccount != null ? personalAccount.getCollectiveAccountNumber() : null, cfg.getDefaultThirdPartAccount())));
			entry.getLines().add(third);

			// One label is built per entry, with no current index, unit 1 and no discount, and set
			// on every line.
			String label = getLabelFromFormat(params, ledger, part.getId(), null, 1, false);
			for (AccountEntryLine line : entry.getLines()) {
				line.setLabel(label);
				// Account labels are looked up per line, and only when both the buyer and the
				// account number are known; otherwise the line's account label is not touched.
				if (entry.getBuyerID() != null && line.getAccountNumber() != null) {
					Account account = accountDAO.getAccountByAccountNumber(line.getAccountNumber(), entry.getBuyerID(), true);
					line.setAccountLabel(account != null ? account.getLabel() : null);
				}
			}
			// Only the charge line is split over analytical sections.
			autoApplyAnalyticalBreakdown(params, charge);
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Reads unit 1 of the merged indexes; an empty part index id falls back to the configuration's
	 * id.
	 */
	private static Double amount(AEBuilderParams params, String partIndexID, String defaultIndexID) {
		return IndexValues.amount(IndexValues.get(params.indexes(), StringUtils.defaultIfEmpty(partIndexID, defaultIndexID), 1));
	}

	@Override
	public String getLabelFromFormat(AEBuilderParams params, Ledger ledger, String templateAEPartID, String currentIndexID, int unit, boolean discountRate) {
		// The discount format is used only when discountRate is true and the ledger has one. A
		// missing ledger or an empty format gives "{{THIRDPART_NAME}} {{DOCUMENT_NUMBER}}".
		String format = StringUtils.defaultIfEmpty(ledger == null ? null : discountRate && ledger.getDiscountLabelFormat() != null ? ledger.getDiscountLabelFormat() : ledger.getLabelFormat(),
				"{{THIRDPART_NAME}} {{DOCUMENT_NUMBER}}");
		GeneralAccountingConfiguration cfg = params.configuration();
		// The index values of the unit are copied first, so the fixed keys put below override any
		// index with the same key.
		Map<String, String> values = new HashMap<>(IndexValues.all(params.indexes(), unit));
		values.put("THIRDPART_NAME", params.thirdPart() != null ? params.thirdPart().getName() : null);
		values.put("BUYER_NAME", params.buyer() != null ? params.buyer().getName() : null);
		values.put("LEDGER_CODE", ledger != null ? ledger.getCode() : null);
		values.put("LEDGER_NAME", ledger != null ? ledger.getName() : null);
		values.put("DOCUMENT_NUMBER", IndexValues.get(params.indexes(), cfg.getDocumentNumberIndexID(), 1));
		Date date = IndexValues.date(IndexValues.get(params.indexes(), cfg.getDateIndexID(), 1));
		// The entry date is rendered as day/month/four-digit year, or null when no date is read.
		values.put("ENTRY_DATE_VARIABLE", date != null ? new SimpleDateFormat("dd/MM/yyyy").format(date) : null);
		// INDEX_VALUE is the value of currentIndexID for the unit; generateAccountEntry passes
		// null.
		values.put("INDEX_VALUE", IndexValues.get(params.indexes(), currentIndexID, unit));
		// ACCOUNT_NUMBER is the charge account of the part whose id matches, or null when parts or
		// the id is missing or no part matches.
		values.put("ACCOUNT_NUMBER", params.parts() == null || templateAEPartID == null ? null
				: params.parts().stream().filter(p -> templateAEPartID.equals(p.getId())).findFirst().map(TemplateAEPart::getChargeAccount).orElse(null));
		// Runs of whitespace collapse to one space and both ends are trimmed.
		String label = IndexValues.format(format, values).replaceAll("\\s+", " ").trim();
		// The ledger's label script receives the label and all the values. A non-null result
		// replaces the label; a failure is logged as a warning and the formatted label is kept.
		if (ledger != null && StringUtils.isNotBlank(ledger.getLabelScript())) {
			try {
				Object result = IndexValues.script(ledger.getLabelScript(), Map.of("label", label, "values", values));
				label = result != null ? result.toString() : label;
			} catch (Exception e) {
				new OBLogger(AccountEntryBuilderService.class, hostContext).warn("Label script of ledger {} failed: {}", ledger.getCode(), e.getMessage());
			}
		}
		return label;
	}

	/** The last section of a plan takes the rounding rest. */
	@Override
	public void autoApplyAnalyticalBreakdown(AEBuilderParams params, AccountEntryLine line) {
		if (params.buyer() == null || line.getAccountNumber() == null) {
			return;
		}
		AAnalyticalBreakdown breakdown = analyticalBreakDownServiceFactory.create(hostContext).getAnalyticalBreakDownByBuyer(params.buyer().getIdString());
		if (breakdown == null || breakdown.getPlans() == null) {
			return;
		}
		if (line.getAnalyticalLines() == null) {
			line.setAnalyticalLines(new ArrayList<>());
		}
		for (AnalyticalPlan plan : breakdown.getPlans()) {
			// A plan applies only when its ventilation class matches the line's account and its
			// grid is a PercentVentilateGrid; every other plan is skipped.
			if (!matches(plan.getVentilationClass(), line.getAccountNumber()) || !(plan.getVentilateGrid() instanceof PercentVentilateGrid grid)) {
				continue;
			}
			// Shares left by an earlier run for this plan are removed first, so calling again
			// replaces them rather than adding to them.
			line.getAnalyticalLines().removeIf(a -> Objects.equals(a.getPlanCode(), plan.getCode()));
			Map<String, Double> rates = grid.getRates();
			double amount = line.getAmount();
			double given = 0;
			int i = 0;
			// The counter i marks the last rate in the map's iteration order; that rate is the one
			// that may take the rounding rest.
			for (Map.Entry<String, Double> rate : rates.entrySet()) {
				i++;
				AnalyticalLine share = new AnalyticalLine();
				share.setPlanCode(plan.getCode());
				share.setPlanName(plan.getName());
				share.setSectionCode(rate.getKey());
				share.setSectionName(plan.getSections() == null ? null
						: plan.getSections().stream().filter(s -> rate.getKey().equals(s.getCode())).findFirst().map(Section::getLabel).orElse(null));
				// A section gets the group's name only when the plan's group lists that section
				// code. A null rate counts as 0 percent.
				if (plan.getGroupSectionDetails() != null && plan.getGroupSectionDetails().getSections() != null && plan.getGroupSectionDetails().getSections().contains(rate.getKey())) {
					share.setGroupName(plan.getGroupSectionDetails().getName());
				}
				double percent = rate.getValue() != null ? rate.getValue() : 0;
				share.setPercent(percent);
				double value = AccountEntryLine.round(amount * percent / 100d);
				// The last share becomes the amount minus the shares already given, but only when
				// the rates sum to 100 within 0.0001. With the first two shares at 66.66 on an
				// amount of 100, the third is round(33.34), whatever its own rate would give.
				if (i == rates.size() && Math.abs(rates.values().stream().mapToDouble(d -> d != null ? d : 0).sum() - 100d) < 0.0001) {
					value = AccountEntryLine.round(amount - given);
				}
				given += value;
				share.setAmount(value);
				line.getAnalyticalLines().add(share);
			}
		}
	}

	private static boolean matches(String ventilationClass, String account) {
		// The class is split on commas, semicolons and whitespace, and any non-empty piece that
		// starts the account matches. "6, 7" matches "6061"; "601;602" does not match "6070".
		return ventilationClass != null && Arrays.stream(ventilationClass.split("[,;\\s]+")).anyMatch(p -> !p.isEmpty() && account.startsWith(p));
	}
}
