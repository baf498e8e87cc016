/*
 * Mutable, JSON-mapped value list from a DMS, holding an id, a name and the allowed values.
 */
package com.drarotro.easycapture.core.model.output.dms.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

// A value list (pick list) defined in a DMS.
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSList {

	private String id;
	private String name;
	/**
	 * Starts empty, so a list read without values gives an empty list unless the setter stores
	 * null.
	 */
	private List<String> values = new ArrayList<>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<String> getValues() { return values; }
	public void setValues(List<String> values) { this.values = values; }
}
