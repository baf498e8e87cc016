package com.drarotro.easycapture.core.model.output.dms;

import java.util.Map;

// A document stored in a DMS folder, with its DMS type and metadata values.
public class DMSDocument extends DMSItem {

	private String idType;
	private Map<String, String> metadata;

	@Override
	public String getKind() { return "document"; }
	public String getIdType() { return idType; }
	public void setIdType(String idType) { this.idType = idType; }
	public Map<String, String> getMetadata() { return metadata; }
	public void setMetadata(Map<String, String> metadata) { this.metadata = metadata; }
}
