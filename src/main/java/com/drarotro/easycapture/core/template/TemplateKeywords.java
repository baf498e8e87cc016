/*
 * Persistable record linking a buyer and a template to the template keywords that buyer set. It
 * holds only data and starts with an empty keyword list, which the setter replaces as given, null
 * included.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;

import java.util.ArrayList;
import java.util.List;

/** The keywords a buyer set on a template. */
public class TemplateKeywords extends OBRecordableObject {

	private String buyerID;
	private String templateID;
	private List<ITemplateKeyword> keywords = new ArrayList<>();

	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public String getTemplateID() { return templateID; }
	public void setTemplateID(String templateID) { this.templateID = templateID; }
	public List<ITemplateKeyword> getKeywords() { return keywords; }
	public void setKeywords(List<ITemplateKeyword> keywords) { this.keywords = keywords; }
}
