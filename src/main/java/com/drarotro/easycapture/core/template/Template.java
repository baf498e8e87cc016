/*
 * Persistable index template: a list of per-index extractors, split and delete detector rules, a
 * custom type and flags. A generic template is its own parent. A buyer or third-party version
 * points to the generic one through parentID and names its users in owners. copy yields a detached
 * duplicate through a JSON round trip, and extractor finds one extractor by index ID.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import play.libs.Json;

/** An index template: GENERIC is its own parent; BUYER/THIRDPART versions of it are used by their owners. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Template extends OBRecordableObject {

	/**
	 * An ownerID equal to this constant makes TemplateLoader.updateMessages edit the generic level
	 * instead of a buyer or third-party version.
	 */
	public static final String GENERIC_OWNER = "CAPTURE_GENERIC_CONSTANT";

	public enum LEVEL {
		GENERIC, BUYER, THIRDPART
	}

	private String parentID;
	private String name;
	private String documentType;
	private LEVEL level = LEVEL.GENERIC;
	private List<String> owners = new ArrayList<>();
	private String buyerID;
	private boolean defaultTemplate;
	private boolean accountingEnable = true;
	private List<DocIndexExtractor> extractors = new ArrayList<>();
	private DetectorRule splitRule;
	private DetectorRule deleteRule;
	private CustomType customType = CustomType.NONE;

	/**
	 * Serialising to JSON and reading it back yields a deep copy, so changing the copy's lists
	 * leaves this template untouched. Clearing the id keeps the copy from carrying this template's
	 * identity.
	 */
	public Template copy() {
		Template copy = Json.fromJson(Json.toJson(this), Template.class);
		copy.setId(null);
		return copy;
	}

	/**
	 * Returns the first extractor whose indexID equals the argument, or null when none matches or
	 * indexID is null. The match is cast to DocIndexExtractorImpl, so a matching extractor of
	 * another implementation throws ClassCastException.
	 */
	public DocIndexExtractorImpl extractor(String indexID) {
		return (DocIndexExtractorImpl) extractors.stream().filter(e -> e.getIndexID() != null && e.getIndexID().equals(indexID)).findFirst().orElse(null);
	}

	public String getParentID() { return parentID; }
	public void setParentID(String parentID) { this.parentID = parentID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDocumentType() { return documentType; }
	public void setDocumentType(String documentType) { this.documentType = documentType; }
	public LEVEL getLevel() { return level; }
	public void setLevel(LEVEL level) { this.level = level; }
	public List<String> getOwners() { return owners; }
	/**
	 * A null list is replaced by an empty one, so after this setter callers such as the contains
	 * check in TemplateLoader see no null.
	 */
	public void setOwners(List<String> owners) { this.owners = owners == null ? new ArrayList<>() : owners; }
	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public boolean isDefaultTemplate() { return defaultTemplate; }
	public void setDefaultTemplate(boolean defaultTemplate) { this.defaultTemplate = defaultTemplate; }
	public boolean getAccountingEnable() { return accountingEnable; }
	public void setAccountingEnable(boolean accountingEnable) { this.accountingEnable = accountingEnable; }
	public List<DocIndexExtractor> getExtractors() { return extractors; }
	public void setExtractors(List<DocIndexExtractor> extractors) { this.extractors = extractors == null ? new ArrayList<>() : extractors; }
	public DetectorRule getSplitRule() { return splitRule; }
	public void setSplitRule(DetectorRule splitRule) { this.splitRule = splitRule; }
	public DetectorRule getDeleteRule() { return deleteRule; }
	public void setDeleteRule(DetectorRule deleteRule) { this.deleteRule = deleteRule; }
	public CustomType getCustomType() { return customType; }
	public void setCustomType(CustomType customType) { this.customType = customType; }
}
