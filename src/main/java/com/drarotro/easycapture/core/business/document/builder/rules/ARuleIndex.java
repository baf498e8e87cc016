/*
 * Base of the index value checks. Jackson picks RuleMandatory or RuleFormat by the type property,
 * and check tells whether a value passes.
 */
package com.drarotro.easycapture.core.business.document.builder.rules;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A check of an index value; its name identifies it within the index. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(RuleMandatory.class), @JsonSubTypes.Type(RuleFormat.class)})
public abstract class ARuleIndex {

	private String name;

	// Each subclass decides how null and empty values fare.
	public abstract boolean check(String value);

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
