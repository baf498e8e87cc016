/*
 * One part of an entry template: the ledger and side it posts to, its charge, VAT and third-party
 * accounts, the index IDs naming which document values feed it, and a percent share.
 * getVatAccountForRate chooses a VAT account by rate from vatAccountsByRate and falls back to
 * vatAccount.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/** Part of a template of account entries. */
public class TemplateAEPart {

	private String id;
	private String name;
	private Ledger ledger;
	/**
	 * Defaults to DEBIT.
	 */
	private Meaning meaning = Meaning.DEBIT;
	private String chargeAccount;
	private String vatAccount;
	/**
	 * Keys are rates written as text, and a comma as the decimal separator is accepted when they
	 * are parsed.
	 */
	private Map<String, String> vatAccountsByRate = new HashMap<>();
	private String thirdPartAccount;
	private String amountIndexID;
	private String vatIndexID;
	private String totalIndexID;
	private Double vatRate;
	/**
	 * Defaults to 100.
	 */
	private double percent = 100;

	/**
	 * Returns vatAccount when the rate or the map is null. Otherwise it parses each key after
	 * turning ',' into '.' and returns the value of the first key equal to the rate. Keys that
	 * fail to parse become NaN, which never equals anything, so they are skipped. The map's
	 * iteration order decides between keys such as "20" and "20.0". For example, rate 5.5 matches
	 * key "5,5", while rate 7.0 with no such key yields vatAccount.
	 */
	public String getVatAccountForRate(Double rate) {
		return rate == null || vatAccountsByRate == null ? vatAccount
				: vatAccountsByRate.entrySet().stream().filter(e -> NumberUtils.toDouble(e.getKey().replace(',', '.'), Double.NaN) == rate).map(Map.Entry::getValue).findFirst()
						.orElse(vatAccount);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Ledger getLedger() { return ledger; }
	public void setLedger(Ledger ledger) { this.ledger = ledger; }
	public Meaning getMeaning() { return meaning; }
	public void setMeaning(Meaning meaning) { this.meaning = meaning; }
	public String getChargeAccount() { return chargeAccount; }
	public void setChargeAccount(String chargeAccount) { this.chargeAccount = chargeAccount; }
	public String getVatAccount() { return vatAccount; }
	public void setVatAccount(String vatAccount) { this.vatAccount = vatAccount; }
	public Map<String, String> getVatAccountsByRate() { return vatAccountsByRate; }
	public void setVatAccountsByRate(Map<String, String> vatAccountsByRate) { this.vatAccountsByRate = vatAccountsByRate; }
	public String getThirdPartAccount() { return thirdPartAccount; }
	public void setThirdPartAccount(String thirdPartAccount) { this.thirdPartAccount = thirdPartAccount; }
	public String getAmountIndexID() { return amountIndexID; }
	public void setAmountIndexID(String amountIndexID) { this.amountIndexID = amountIndexID; }
	public String getVatIndexID() { return vatIndexID; }
	public void setVatIndexID(String vatIndexID) { this.vatIndexID = vatIndexID; }
	public String getTotalIndexID() { return totalIndexID; }
	public void setTotalIndexID(String totalIndexID) { this.totalIndexID = totalIndexID; }
	public Double getVatRate() { return vatRate; }
	public void setVatRate(Double vatRate) { this.vatRate = vatRate; }
	public double getPercent() { return percent; }
	public void setPercent(double percent) { this.percent = percent; }
}
