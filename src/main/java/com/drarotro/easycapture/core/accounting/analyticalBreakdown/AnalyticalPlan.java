/*
 * Describes one analytical plan: its name and code, whether it is mandatory, its sections, an
 * optional named group of section codes and the grid that spreads amounts over the sections.
 * AVentilateGrid is polymorphic, so the grid is read back as its concrete subtype through its
 * "type" property.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;

import java.util.ArrayList;
import java.util.List;

/** An analytical plan; ventilationClass: the accounts it applies to. */
public class AnalyticalPlan {

	private String ventilationClass;
	private String name;
	private String code;
	/**
	 * False by default.
	 */
	private boolean mandatory;
	/**
	 * May be null; the group lists section codes as strings, not Section objects.
	 */
	private GroupSectionDetails groupSectionDetails;
	private List<Section> sections = new ArrayList<>();
	/**
	 * Null until a grid is set.
	 */
	private AVentilateGrid ventilateGrid;

	public String getVentilationClass() { return ventilationClass; }
	public void setVentilationClass(String ventilationClass) { this.ventilationClass = ventilationClass; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public boolean isMandatory() { return mandatory; }
	public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }
	public GroupSectionDetails getGroupSectionDetails() { return groupSectionDetails; }
	public void setGroupSectionDetails(GroupSectionDetails groupSectionDetails) { this.groupSectionDetails = groupSectionDetails; }
	public List<Section> getSections() { return sections; }
	public void setSections(List<Section> sections) { this.sections = sections; }
	public AVentilateGrid getVentilateGrid() { return ventilateGrid; }
	public void setVentilateGrid(AVentilateGrid ventilateGrid) { this.ventilateGrid = ventilateGrid; }
}
