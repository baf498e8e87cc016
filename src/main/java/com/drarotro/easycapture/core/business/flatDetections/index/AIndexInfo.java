/*
 * Base for the value of one index. It is read from JSON as SimpleIndexInfo or MultipleIndexInfo
 * according to the "type" property, and a missing type gives SimpleIndexInfo.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The value(s) of one index of a document. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = SimpleIndexInfo.class)
@JsonSubTypes({@JsonSubTypes.Type(SimpleIndexInfo.class), @JsonSubTypes.Type(MultipleIndexInfo.class)})
public abstract class AIndexInfo {

	private String indexID;

	// Returns the stored value as Object: a String for single values and a list for multiple ones.
	public abstract Object value();

	public String getIndexID() { return indexID; }
	public void setIndexID(String indexID) { this.indexID = indexID; }
}
