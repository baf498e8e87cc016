/*
 * Input way for documents sent by a product, holding the product type, the buyers, and the id and
 * path of the source.
 */
package com.drarotro.easycapture.core.input;

import java.util.List;

/** Upload by a product (gateway, DMS...) from one of its sources. */
public class OBProductInputWay extends InputWay {
	private ProductIWType productType;
	private List<String> buyers;
	private String sourceID;
	private String sourcePath;

	/**
	 * Empty constructor for Jackson.
	 */
	public OBProductInputWay() {
	}

	public OBProductInputWay(ProductIWType productType, List<String> buyers, String sourceID, String sourcePath) {
		this.productType = productType;
		this.buyers = buyers;
		this.sourceID = sourceID;
		this.sourcePath = sourcePath;
	}

	@Override
	public List<String> getBuyerIDs() {
		// Returns the stored list itself, so it may be null, unlike DirectUploadInputWay; its
		// first id is the default buyer per InputWay.
		return buyers;
	}

	public ProductIWType getProductType() {
		return productType;
	}

	public void setProductType(ProductIWType productType) {
		this.productType = productType;
	}

	public List<String> getBuyers() {
		return buyers;
	}

	public void setBuyers(List<String> buyers) {
		this.buyers = buyers;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}
}
