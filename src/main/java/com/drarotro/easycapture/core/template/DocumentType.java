/*
 * Persistable description of a document type: a name, a description, the identifiers of the
 * third-party types it applies to, and a DisplayBehavior. The no-argument constructor starts with
 * an empty type list and a default DisplayBehavior. The full constructor sets the id through the
 * inherited setter.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.template.index.display.DisplayBehavior;

import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;

/** A type of document (invoice, order...). */
public class DocumentType extends OBRecordableObject {

	private String name;
	private String description;
	private List<String> thirdPartTypes = new ArrayList<>();
	private DisplayBehavior displayBehavior = new DisplayBehavior();

	public DocumentType() {
	}

	/**
	 * A null type list becomes an empty one. A null displayBehavior is stored as given, unlike the
	 * default set by the no-argument constructor.
	 */
	public DocumentType(ObjectId id, String name, String description, List<String> thirdPartTypes, DisplayBehavior displayBehavior) {
		setId(id);
		this.name = name;
		this.description = description;
		this.thirdPartTypes = thirdPartTypes != null ? thirdPartTypes : new ArrayList<>();
		this.displayBehavior = displayBehavior;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public List<String> getThirdPartTypes() { return thirdPartTypes; }
	public void setThirdPartTypes(List<String> thirdPartTypes) { this.thirdPartTypes = thirdPartTypes; }
	public DisplayBehavior getDisplayBehavior() { return displayBehavior; }
	public void setDisplayBehavior(DisplayBehavior displayBehavior) { this.displayBehavior = displayBehavior; }
}
