/*
 * Holds a buyer company with its accounting configuration, ledgers and financial periods. Both add
 * methods first drop every stored item that isEqualsValues reports as equal to the new one, then
 * append the new one, so it always ends up last.
 */
package com.drarotro.easycapture.core.model.part.buyer;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.List;

/** A company receiving documents, with its accounting settings. */
public class Buyer extends OBRecordableObject {

	private String name;
	private String code;
	private GeneralAccountingConfiguration accountingConfiguration;
	private List<Ledger> ledgers = new ArrayList<>();
	private List<FinancialPeriod> financialPeriods = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public GeneralAccountingConfiguration getAccountingConfiguration() { return accountingConfiguration; }
	public void setAccountingConfiguration(GeneralAccountingConfiguration accountingConfiguration) { this.accountingConfiguration = accountingConfiguration; }
	public List<Ledger> getLedgers() { return ledgers; }
	public void setLedgers(List<Ledger> ledgers) { this.ledgers = ledgers; }
	public List<FinancialPeriod> getFinancialPeriods() { return financialPeriods; }
	public void setFinancialPeriods(List<FinancialPeriod> financialPeriods) { this.financialPeriods = financialPeriods; }

	/** Replaces one with the same values. */
	public void addLedger(Ledger ledger) {
		// A null list left by setLedgers is recreated before the removal.
		if (ledgers == null) {
			ledgers = new ArrayList<>();
		}
		ledgers.removeIf(l -> l.isEqualsValues(ledger));
		// Appending at the end matters: AccountEntryBuilderService falls back to the first ledger
		// when a template part has none, so re-adding a ledger can change that default.
		ledgers.add(ledger);
	}

	/** Replaces one with the same values. */
	public void addFinancialPeriod(FinancialPeriod period) {
		if (financialPeriods == null) {
			financialPeriods = new ArrayList<>();
		}
		// AccountEntryBuilderService takes the first period that contains an entry's date, so the
		// order here decides between overlapping periods.
		financialPeriods.removeIf(p -> p.isEqualsValues(period));
		financialPeriods.add(period);
	}
}
