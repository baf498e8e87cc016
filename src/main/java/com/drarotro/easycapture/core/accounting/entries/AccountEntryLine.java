/*
 * One line of an account entry: an amount on either the debit or the credit side, a line type,
 * accounts, a VAT rate and its analytical split. The constructor places a signed amount on the
 * correct side, round keeps amounts to cents, and getAmount and getMeaning read the side back from
 * whichever of debit or credit is non-zero.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One debit or credit line of an account entry. */
public class AccountEntryLine {

	public enum LINE_TYPE {
		CHARGE, VAT, THIRDPART
	}

	private LINE_TYPE lineType;
	private String accountNumber;
	private String accountLabel;
	private String personalAccountNumber;
	private String label;
	private double debit;
	private double credit;
	/**
	 * Boxed, so null means no rate; AccountEntry uses it to choose a VAT account from a template
	 * part.
	 */
	private Double vatRate;
	/**
	 * Defaults to 1.
	 */
	private int unit = 1;
	private List<AnalyticalLine> analyticalLines = new ArrayList<>();
	/**
	 * A free string map that starts empty.
	 */
	private Map<String, String> values = new HashMap<>();

	public AccountEntryLine() {
	}

	/** A negative amount goes to the other side. */
	public AccountEntryLine(LINE_TYPE lineType, String accountNumber, Meaning meaning, double amount) {
		this.lineType = lineType;
		this.accountNumber = accountNumber;
		// A positive amount goes to the side of meaning and a negative one to the other side,
		// always as a positive value rounded to cents. Zero leaves both sides at 0. For example,
		// CREDIT with -50.004 gives debit 50.0 and credit 0.
		this.debit = (meaning == Meaning.DEBIT) == (amount > 0) ? round(Math.abs(amount)) : 0;
		this.credit = (meaning == Meaning.CREDIT) == (amount > 0) ? round(Math.abs(amount)) : 0;
	}

	/**
	 * Rounds to two decimals with Math.round, whose ties go toward positive infinity, so -0.125
	 * becomes -0.12.
	 */
	public static double round(double amount) { return Math.round(amount * 100d) / 100d; }

	/**
	 * Returns debit when it is non-zero and credit otherwise; like getMeaning, it is kept out of
	 * JSON so that neither is stored as a property.
	 */
	@JsonIgnore
	public double getAmount() { return debit != 0 ? debit : credit; }

	/**
	 * Reports CREDIT only when credit is non-zero, so a line with both sides at zero reads as
	 * DEBIT. When both sides are set, credit wins here, while getAmount returns debit.
	 */
	@JsonIgnore
	public Meaning getMeaning() { return credit != 0 ? Meaning.CREDIT : Meaning.DEBIT; }
	public LINE_TYPE getLineType() { return lineType; }
	public void setLineType(LINE_TYPE lineType) { this.lineType = lineType; }
	public String getAccountNumber() { return accountNumber; }
	public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }
	public String getAccountLabel() { return accountLabel; }
	public void setAccountLabel(String accountLabel) { this.accountLabel = accountLabel; }
	public String getPersonalAccountNumber() { return personalAccountNumber; }
	public void setPersonalAccountNumber(String personalAccountNumber) { this.personalAccountNumber = personalAccountNumber; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public double getDebit() { return debit; }
	public void setDebit(double debit) { this.debit = debit; }
	public double getCredit() { return credit; }
	public void setCredit(double credit) { this.credit = credit; }
	public Double getVatRate() { return vatRate; }
	public void setVatRate(Double vatRate) { this.vatRate = vatRate; }
	public int getUnit() { return unit; }
	public void setUnit(int unit) { this.unit = unit; }
	public List<AnalyticalLine> getAnalyticalLines() { return analyticalLines; }
	public void setAnalyticalLines(List<AnalyticalLine> analyticalLines) { this.analyticalLines = analyticalLines; }
	public Map<String, String> getValues() { return values; }
	public void setValues(Map<String, String> values) { this.values = values; }
}
