/*
 * Base of the index regexes. A subclass builds the Pattern, and find returns the first match's
 * first group, trimmed, or the whole match when the pattern has no group. Jackson picks the
 * subclass by the type property.
 */
package com.drarotro.easycapture.core.business.document.builder.extractor.obregex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A regular expression reading an index value; its first group when it has one. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(OBValueRegex.class), @JsonSubTypes.Type(OBLabelRegex.class)})
public abstract class AOBRegex {

	private String regex;

	protected abstract Pattern pattern();

	public String find(String text) {
		if (text == null || regex == null) {
			return null;
		}
		// pattern() is called on each find, so a subclass that compiles there compiles anew every
		// time.
		Matcher matcher = pattern().matcher(text);
		if (!matcher.find()) {
			return null;
		}
		return (matcher.groupCount() > 0 ? matcher.group(1) : matcher.group()).trim();
	}

	public String getRegex() { return regex; }
	public void setRegex(String regex) { this.regex = regex; }
}
