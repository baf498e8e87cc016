/*
 * Groups the account entries of one buyer, financial period and ledger together with the record of
 * their export. The state, export date, export user and template ID are separate plain fields.
 * Nothing here changes them together, so a caller that marks a bundle exported must set each one
 * itself.
 */
package com.drarotro.easycapture.core.accounting.bundle;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Account entries of one buyer, period and ledger, exported together. */
public class AccountEntryBundle extends OBRecordableObject {

	/**
	 * Export life cycle of a bundle; this class only stores the state and runs no transition
	 * between states.
	 */
	public enum STATE {
		EMPTY, NOT_EXPORTED, EXPORTED
	}

	private String buyerID;
	private FinancialPeriod financialPeriod;
	private Ledger ledger;
	/**
	 * A new bundle starts as NOT_EXPORTED even though its entry list is empty; no code here ever
	 * sets EMPTY.
	 */
	private STATE state = STATE.NOT_EXPORTED;
	private Date creationDate;
	private Date exportDate;
	private String exportUser;
	private String exportTemplateID;
	/**
	 * Holds full AccountEntry objects, not IDs. Each entry also has its own bundleID field, which
	 * this class does not keep in step with the bundle.
	 */
	private List<AccountEntry> listAccountEntries = new ArrayList<>();

	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public FinancialPeriod getFinancialPeriod() { return financialPeriod; }
	public void setFinancialPeriod(FinancialPeriod financialPeriod) { this.financialPeriod = financialPeriod; }
	public Ledger getLedger() { return ledger; }
	public void setLedger(Ledger ledger) { this.ledger = ledger; }
	public STATE getState() { return state; }
	public void setState(STATE state) { this.state = state; }
	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
	public Date getExportDate() { return exportDate; }
	public void setExportDate(Date exportDate) { this.exportDate = exportDate; }
	public String getExportUser() { return exportUser; }
	public void setExportUser(String exportUser) { this.exportUser = exportUser; }
	public String getExportTemplateID() { return exportTemplateID; }
	public void setExportTemplateID(String exportTemplateID) { this.exportTemplateID = exportTemplateID; }
	public List<AccountEntry> getListAccountEntries() { return listAccountEntries; }
	public void setListAccountEntries(List<AccountEntry> listAccountEntries) { this.listAccountEntries = listAccountEntries; }
}
