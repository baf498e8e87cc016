/*
 * Mutable bean for one DMS document type: its id, its name and the definitions of its metadata.
 * Jackson reads and writes it through the getters and setters and skips JSON properties it does
 * not know.
 */
package com.drarotro.easycapture.core.model.output.dms.type;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadata;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

// A document type of a DMS with the definitions of its metadata.
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSType {

	private String id;
	private String nameType;
	/**
	 * Starts as an empty list, but setMetadatas stores whatever it is given, null included.
	 */
	private List<DMSMetadata> metadatas = new ArrayList<>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getNameType() { return nameType; }
	public void setNameType(String nameType) { this.nameType = nameType; }
	public List<DMSMetadata> getMetadatas() { return metadatas; }
	public void setMetadatas(List<DMSMetadata> metadatas) { this.metadatas = metadatas; }
}
