package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// One metadata of a DMS type. dataType: STRING, NUMBER, DATE or LIST (values of the DMS list listID).
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadata {

	private String id;
	private String label;
	private String dataType;
	private boolean required;
	private String listID;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getDataType() { return dataType; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public boolean isRequired() { return required; }
	public void setRequired(boolean required) { this.required = required; }
	public String getListID() { return listID; }
	public void setListID(String listID) { this.listID = listID; }
}
