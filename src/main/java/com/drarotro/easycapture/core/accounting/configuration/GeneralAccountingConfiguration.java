/*
 * Holds accounting defaults: discount-rate handling, default charge, VAT and third-party accounts,
 * the index IDs that name which document values give the amounts, date and number, and grid
 * settings per document type. equalsWithBuyerConfig compares this object with the copy a buyer
 * holds by turning both into Play JSON trees.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import play.libs.Json;

/** Accounting settings of the host (a buyer keeps its own copy). */
public class GeneralAccountingConfiguration extends OBRecordableObject {

	/**
	 * False by default.
	 */
	private boolean applyDiscountRate;
	private String discountRateAccount;
	private String defaultChargeAccount;
	private String defaultVatAccount;
	private String defaultThirdPartAccount;
	/**
	 * The index IDs default to fixed names. A configuration read from JSON without these keys
	 * keeps the defaults, because Jackson calls setters only for the keys that are present.
	 */
	private String htIndexID = "totalHT";
	private String vatIndexID = "totalVAT";
	private String ttcIndexID = "totalTTC";
	private String dateIndexID = "date";
	private String documentNumberIndexID = "number";
	/**
	 * Starts empty; each element covers one document type.
	 */
	private List<AccountingTypeConfig> accountingTypeConfigs = new ArrayList<>();

	/** True when the buyer has no own copy or one with the same values. */
	public boolean equalsWithBuyerConfig(Buyer buyer) {
		// A null buyer throws NullPointerException here. A buyer with no copy of its own counts as
		// matching.
		GeneralAccountingConfiguration other = buyer.getAccountingConfiguration();
		// Both sides go through Json.toJson, so every property exposed by getters is compared,
		// including the nested type configs. The "id" key is dropped so that two copies stored as
		// different records can still match. For example, identical values with ids "a" and "b"
		// give true, while a differing defaultVatAccount gives false.
		return other == null || ((ObjectNode) Json.toJson(this)).without("id").equals(((ObjectNode) Json.toJson(other)).without("id"));
	}

	public boolean getApplyDiscountRate() { return applyDiscountRate; }
	public void setApplyDiscountRate(boolean applyDiscountRate) { this.applyDiscountRate = applyDiscountRate; }
	public String getDiscountRateAccount() { return discountRateAccount; }
	public void setDiscountRateAccount(String discountRateAccount) { this.discountRateAccount = discountRateAccount; }
	public String getDefaultChargeAccount() { return defaultChargeAccount; }
	public void setDefaultChargeAccount(String defaultChargeAccount) { this.defaultChargeAccount = defaultChargeAccount; }
	public String getDefaultVatAccount() { return defaultVatAccount; }
	public void setDefaultVatAccount(String defaultVatAccount) { this.defaultVatAccount = defaultVatAccount; }
	public String getDefaultThirdPartAccount() { return defaultThirdPartAccount; }
	public void setDefaultThirdPartAccount(String defaultThirdPartAccount) { this.defaultThirdPartAccount = defaultThirdPartAccount; }
	public String getHtIndexID() { return htIndexID; }
	public void setHtIndexID(String htIndexID) { this.htIndexID = htIndexID; }
	public String getVatIndexID() { return vatIndexID; }
	public void setVatIndexID(String vatIndexID) { this.vatIndexID = vatIndexID; }
	public String getTtcIndexID() { return ttcIndexID; }
	public void setTtcIndexID(String ttcIndexID) { this.ttcIndexID = ttcIndexID; }
	public String getDateIndexID() { return dateIndexID; }
	public void setDateIndexID(String dateIndexID) { this.dateIndexID = dateIndexID; }
	public String getDocumentNumberIndexID() { return documentNumberIndexID; }
	public void setDocumentNumberIndexID(String documentNumberIndexID) { this.documentNumberIndexID = documentNumberIndexID; }
	public List<AccountingTypeConfig> getAccountingTypeConfigs() { return accountingTypeConfigs; }
	public void setAccountingTypeConfigs(List<AccountingTypeConfig> accountingTypeConfigs) { this.accountingTypeConfigs = accountingTypeConfigs; }
}
