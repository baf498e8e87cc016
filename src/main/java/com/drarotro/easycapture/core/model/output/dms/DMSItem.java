/*
 * Base of the DMS tree nodes. Each node has a DMS id, a name, the id of its DMS config and a
 * parent id, and each subclass returns a fixed kind string. Unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

// A folder or a document in the tree of a DMS.
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DMSItem {

	private String idDMS;
	private String name;
	private String dmsConfigID;
	private String parentID;

	protected DMSItem() {
	}

	protected DMSItem(String idDMS, String dmsConfigID) {
		this.idDMS = idDMS;
		this.dmsConfigID = dmsConfigID;
	}

	/**
	 * A constant for each subclass, exposed through its getter.
	 */
	public abstract String getKind();

	/**
	 * Keeps the JSON name idDMS. From the getIDDMS getter alone, Jackson would derive the name
	 * iddms.
	 */
	@JsonProperty("idDMS")
	public String getIDDMS() { return idDMS; }
	public void setIDDMS(String idDMS) { this.idDMS = idDMS; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDmsConfigID() { return dmsConfigID; }
	public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
	public String getParentID() { return parentID; }
	public void setParentID(String parentID) { this.parentID = parentID; }
}
