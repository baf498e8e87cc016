/*
 * Input way for documents uploaded directly for one buyer, held by id and name.
 */
package com.drarotro.easycapture.core.input;

import java.util.List;

/** Upload by hand from the web client for one buyer. */
public class DirectUploadInputWay extends InputWay {
	private String buyerID;
	private String buyerName;

	/**
	 * Empty constructor for Jackson, which fills the fields through the setters.
	 */
	public DirectUploadInputWay() {
	}

	public DirectUploadInputWay(String buyerID, String buyerName) {
		this.buyerID = buyerID;
		this.buyerName = buyerName;
	}

	@Override
	public List<String> getBuyerIDs() {
		// One-element list of the buyer id, or an empty list when unset, never null.
		return buyerID == null ? List.of() : List.of(buyerID);
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}
}
