/*
 * Holds one account of a buyer as plain data, with a getter and setter per field. When Jackson
 * reads it, unknown JSON properties are ignored, so records that carry extra keys still load.
 */
package com.drarotro.easycapture.core.accounting.accounts;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/** Account of a buyer; a personal one is attached to a collective account. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account extends OBRecordableObject {

	private String buyerID;
	private String number;
	private String label;
	private String type;
	/**
	 * personalAccount and collective are independent booleans, both false by default. Nothing here
	 * checks that they agree with each other or with collectiveAccountNumber.
	 */
	private boolean personalAccount;
	private boolean collective;
	/**
	 * Number of the collective account that a personal account is attached to; it stays null
	 * unless set.
	 */
	private String collectiveAccountNumber;
	/**
	 * Starts as an empty map, but the setter can replace it with any map, including null.
	 */
	private Map<String, String> additionalInformation = new HashMap<>();

	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public boolean isPersonalAccount() { return personalAccount; }
	public void setPersonalAccount(boolean personalAccount) { this.personalAccount = personalAccount; }
	public boolean isCollective() { return collective; }
	public void setCollective(boolean collective) { this.collective = collective; }
	public String getCollectiveAccountNumber() { return collectiveAccountNumber; }
	public void setCollectiveAccountNumber(String collectiveAccountNumber) { this.collectiveAccountNumber = collectiveAccountNumber; }
	/**
	 * Returns the held map itself, so changes made by a caller change this account.
	 */
	public Map<String, String> getAdditionalInformation() { return additionalInformation; }
	public void setAdditionalInformation(Map<String, String> additionalInformation) { this.additionalInformation = additionalInformation; }
}
