/*
 * Plain bean describing an accounting journal and the formats of its labels; value comparison goes
 * through isEqualsValues because equals keeps identity.
 */
package com.drarotro.easycapture.core.accounting.accountingEnvironment;

import java.util.Objects;

/** Accounting journal of a buyer, with the formats of its entry labels. */
public class Ledger {

	private String code;
	private String name;
	private String ledgerTypeID;
	private String labelFormat;
	private String discountLabelFormat;
	private String labelScript;

	/**
	 * Only code, name and ledgerTypeID are compared, so ledgers differing only in labelFormat,
	 * discountLabelFormat or labelScript count as equal; a null other gives false.
	 */
	public boolean isEqualsValues(Ledger other) { return other != null && Objects.equals(code, other.code) && Objects.equals(name, other.name) && Objects.equals(ledgerTypeID, other.ledgerTypeID); }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLedgerTypeID() { return ledgerTypeID; }
	public void setLedgerTypeID(String ledgerTypeID) { this.ledgerTypeID = ledgerTypeID; }
	public String getLabelFormat() { return labelFormat; }
	public void setLabelFormat(String labelFormat) { this.labelFormat = labelFormat; }
	public String getDiscountLabelFormat() { return discountLabelFormat; }
	public void setDiscountLabelFormat(String discountLabelFormat) { this.discountLabelFormat = discountLabelFormat; }
	public String getLabelScript() { return labelScript; }
	public void setLabelScript(String labelScript) { this.labelScript = labelScript; }
}
