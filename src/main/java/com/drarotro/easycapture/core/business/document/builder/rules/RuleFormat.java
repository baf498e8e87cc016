/*
 * Passes null values, empty values, and any value when no pattern is set. Otherwise String.matches
 * requires the whole value to match, so 12a fails the pattern \d+.
 */
package com.drarotro.easycapture.core.business.document.builder.rules;

/** A present value must match the whole pattern. */
public class RuleFormat extends ARuleIndex {

	private String pattern;

	@Override
	public boolean check(String value) {
		return value == null || value.isEmpty() || pattern == null || value.matches(pattern);
	}

	public String getPattern() { return pattern; }
	public void setPattern(String pattern) { this.pattern = pattern; }
}
