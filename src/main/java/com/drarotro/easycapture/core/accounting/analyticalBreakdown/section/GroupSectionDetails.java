/*
 * Groups sections under a name by listing their codes as plain strings. Nothing here checks that
 * those codes exist in the plan.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown.section;

import java.util.ArrayList;
import java.util.List;

/** A named group of sections of a plan. */
public class GroupSectionDetails {

	private String name;
	private List<String> sections = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<String> getSections() { return sections; }
	public void setSections(List<String> sections) { this.sections = sections; }
}
