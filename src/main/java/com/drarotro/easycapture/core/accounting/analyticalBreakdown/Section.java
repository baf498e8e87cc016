/*
 * A plan section as a code and a label; AnalyticalLine refers to a section by this code.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

/** A section of an analytical plan. */
public class Section {

	private String code;
	private String label;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
}
