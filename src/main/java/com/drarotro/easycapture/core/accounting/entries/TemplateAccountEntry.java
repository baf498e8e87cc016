/*
 * Template of account entries for one buyer and document type, made of parts that are looked up by
 * their ID.
 */
package com.drarotro.easycapture.core.accounting.entries;

import java.util.ArrayList;
import java.util.List;

/** Template of the account entries of a third party. */
public class TemplateAccountEntry {

	private String id;
	private String name;
	private String buyerID;
	private String documentType;
	private boolean discountRateGeneration;
	private List<TemplateAEPart> templateAEParts = new ArrayList<>();

	/**
	 * Returns the first part whose ID equals partID, and null for a null ID, a null list or no
	 * match, so callers must check the result. A part with a null ID never matches, because equals
	 * is called on partID.
	 */
	public TemplateAEPart getTemplateAEPartsByID(String partID) {
		if (templateAEParts == null || partID == null) {
			return null;
		}
		return templateAEParts.stream().filter(p -> partID.equals(p.getId())).findFirst().orElse(null);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public String getDocumentType() { return documentType; }
	public void setDocumentType(String documentType) { this.documentType = documentType; }
	public boolean isDiscountRateGeneration() { return discountRateGeneration; }
	public void setDiscountRateGeneration(boolean discountRateGeneration) { this.discountRateGeneration = discountRateGeneration; }
	public List<TemplateAEPart> getTemplateAEParts() { return templateAEParts; }
	public void setTemplateAEParts(List<TemplateAEPart> templateAEParts) { this.templateAEParts = templateAEParts; }
}
