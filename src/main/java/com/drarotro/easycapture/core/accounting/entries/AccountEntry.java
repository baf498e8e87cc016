/*
 * Stores one accounting entry for a document: links to the buyer, third party, template part and
 * bundle, export flags, ledger, period and its debit and credit lines. A SHA-256 checksum of the
 * lines tells whether they changed since the stored checksum was set. Until checksum is set again
 * to a fresh computeChecksum value, hasChecksumModification and setAccountEntrySourceIfModified
 * keep treating the entry as modified. cleanEntries rounds amounts and drops empty lines,
 * isBalanced checks that debits equal credits, and selectVatAccountFromTemplateAccountEntries
 * fills blank VAT accounts from a template part.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import play.libs.Json;

/** Account entry of a document; the checksum fingerprints its lines as saved. */
public class AccountEntry extends OBRecordableObject {

	private String documentBeanId;
	private String buyerID;
	private String thirdPartID;
	private String templateAEPartID;
	private String bundleID;
	private String uniqueValidationID;
	private String accountEntrySource;
	/**
	 * Null until set, and a null checksum counts as a modification.
	 */
	private String checksum;
	/**
	 * current and export start true; exported starts false.
	 */
	private boolean current = true;
	private boolean export = true;
	private boolean exported;
	private Date exportDate;
	private Date creationDate;
	private String creationUser;
	private Ledger ledger;
	private FinancialPeriod financialPeriod;
	private Date entryDate;
	private String pieceNumber;
	private String documentNumber;
	private List<AccountEntryLine> lines = new ArrayList<>();

	public AccountEntry() {
	}

	/** A deep copy, through JSON. */
	public AccountEntry(AccountEntry other) {
		try {
			// readerForUpdating fills this new instance from the JSON tree of other, so lists and
			// nested objects are rebuilt as new objects rather than shared. Only properties that
			// survive the JSON round trip are copied.
			Json.mapper().readerForUpdating(this).readValue(Json.toJson(other));
		} catch (IOException e) {
			// Wrapped so that the constructor needs no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Builds one text row per line: type, account, personal account, label, debit, credit and VAT
	 * rate separated by '|', then each analytical line as '|plan:section:amount', then a newline.
	 * It hashes the whole text with SHA-256 and returns hex. Line order matters, and null values
	 * append as "null". For example, a CHARGE line on account 601 with debit 100.0 and nothing
	 * else gives "CHARGE|601|null|null|100.0|0.0|null" plus a newline. accountLabel, unit, values
	 * and the analytical names or percents are left out, so changing only those does not change
	 * the checksum.
	 */
	public String computeChecksum() {
		StringBuilder sb = new StringBuilder();
		// A null list hashes the same as an empty one. Null elements are not skipped here;
		// cleanEntries is the method that removes them.
		if (lines != null) {
			for (AccountEntryLine l : lines) {
				sb.append(l.getLineType()).append('|').append(l.getAccountNumber()).append('|').append(l.getPersonalAccountNumber()).append('|').append(l.getLabel()).append('|')
						.append(l.getDebit()).append('|').append(l.getCredit()).append('|').append(l.getVatRate());
				if (l.getAnalyticalLines() != null) {
					l.getAnalyticalLines().forEach(a -> sb.append('|').append(a.getPlanCode()).append(':').append(a.getSectionCode()).append(':').append(a.getAmount()));
				}
				sb.append('\n');
			}
		}
		return Hashing.sha256().hashString(sb, StandardCharsets.UTF_8).toString();
	}

	/**
	 * True when no checksum is stored or when the current lines hash to a different value.
	 */
	public boolean hasChecksumModification() { return checksum == null || !checksum.equals(computeChecksum()); }

	/**
	 * Replaces a null list with an empty one before filtering.
	 */
	public void cleanEntries() {
		if (lines == null) {
			lines = new ArrayList<>();
		}
		// Removes null lines and lines whose debit and credit both round to zero, judged on the
		// rounded values before anything is written back. For example, debit 0.004 with credit 0
		// is removed.
		lines.removeIf(l -> l == null || (AccountEntryLine.round(l.getDebit()) == 0 && AccountEntryLine.round(l.getCredit()) == 0));
		// Writes the cent-rounded amounts back, so debit 10.006 becomes 10.01.
		lines.forEach(l -> {
			l.setDebit(AccountEntryLine.round(l.getDebit()));
			l.setCredit(AccountEntryLine.round(l.getCredit()));
		});
	}

	/**
	 * Kept out of JSON so that the computed flag is not written as a stored "balanced" property.
	 */
	@JsonIgnore
	public boolean isBalanced() {
		// Needs at least one line. It sums all debits and all credits and accepts a gap under half
		// a cent to absorb double rounding. For example, debits of 100.00 against credits of 80.00
		// and 20.00 give true, while an empty or null list gives false.
		return lines != null && !lines.isEmpty()
				&& Math.abs(lines.stream().mapToDouble(AccountEntryLine::getDebit).sum() - lines.stream().mapToDouble(AccountEntryLine::getCredit).sum()) < 0.005;
	}

	/**
	 * Records sourceID as the entry's source only when no checksum is stored or the lines differ
	 * from it; the checksum itself is not updated here.
	 */
	public void setAccountEntrySourceIfModified(String sourceID) {
		if (hasChecksumModification()) {
			this.accountEntrySource = sourceID;
		}
	}

	/**
	 * Does nothing for a null part or a null list.
	 */
	public void selectVatAccountFromTemplateAccountEntries(TemplateAEPart part) {
		if (part == null || lines == null) {
			return;
		}
		// Only VAT lines whose account is null or empty change; each gets the part's account for
		// that line's rate, and lines that already have an account keep it.
		lines.stream().filter(l -> l.getLineType() == AccountEntryLine.LINE_TYPE.VAT && StringUtils.isEmpty(l.getAccountNumber()))
				.forEach(l -> l.setAccountNumber(part.getVatAccountForRate(l.getVatRate())));
	}

	public String getDocumentBeanId() { return documentBeanId; }
	public void setDocumentBeanId(String documentBeanId) { this.documentBeanId = documentBeanId; }
	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public String getThirdPartID() { return thirdPartID; }
	public void setThirdPartID(String thirdPartID) { this.thirdPartID = thirdPartID; }
	public String getTemplateAEPartID() { return templateAEPartID; }
	public void setTemplateAEPartID(String templateAEPartID) { this.templateAEPartID = templateAEPartID; }
	public String getBundleID() { return bundleID; }
	public void setBundleID(String bundleID) { this.bundleID = bundleID; }
	public String getUniqueValidationID() { return uniqueValidationID; }
	public void setUniqueValidationID(String uniqueValidationID) { this.uniqueValidationID = uniqueValidationID; }
	public String getAccountEntrySource() { return accountEntrySource; }
	public void setAccountEntrySource(String accountEntrySource) { this.accountEntrySource = accountEntrySource; }
	public String getChecksum() { return checksum; }
	public void setChecksum(String checksum) { this.checksum = checksum; }
	public boolean isCurrent() { return current; }
	public void setCurrent(boolean current) { this.current = current; }
	public boolean isExport() { return export; }
	public void setExport(boolean export) { this.export = export; }
	public boolean isExported() { return exported; }
	public void setExported(boolean exported) { this.exported = exported; }
	public Date getExportDate() { return exportDate; }
	public void setExportDate(Date exportDate) { this.exportDate = exportDate; }
	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
	public String getCreationUser() { return creationUser; }
	public void setCreationUser(String creationUser) { this.creationUser = creationUser; }
	public Ledger getLedger() { return ledger; }
	public void setLedger(Ledger ledger) { this.ledger = ledger; }
	public FinancialPeriod getFinancialPeriod() { return financialPeriod; }
	public void setFinancialPeriod(FinancialPeriod financialPeriod) { this.financialPeriod = financialPeriod; }
	public Date getEntryDate() { return entryDate; }
	public void setEntryDate(Date entryDate) { this.entryDate = entryDate; }
	public String getPieceNumber() { return pieceNumber; }
	public void setPieceNumber(String pieceNumber) { this.pieceNumber = pieceNumber; }
	public String getDocumentNumber() { return documentNumber; }
	public void setDocumentNumber(String documentNumber) { this.documentNumber = documentNumber; }
	public List<AccountEntryLine> getLines() { return lines; }
	public void setLines(List<AccountEntryLine> lines) { this.lines = lines; }
}
