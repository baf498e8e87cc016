/*
 * A line's share for one section of one analytical plan, keeping the plan, section and group names
 * beside their codes.
 */
package com.drarotro.easycapture.core.accounting.entries;

/** Share of an entry line for one analytical section. */
public class AnalyticalLine {

	private String planCode;
	private String planName;
	private String sectionCode;
	private String sectionName;
	private String groupName;
	/**
	 * percent and amount are stored independently, and no code here derives one from the other.
	 */
	private double percent;
	private double amount;

	public String getPlanCode() { return planCode; }
	public void setPlanCode(String planCode) { this.planCode = planCode; }
	public String getPlanName() { return planName; }
	public void setPlanName(String planName) { this.planName = planName; }
	public String getSectionCode() { return sectionCode; }
	public void setSectionCode(String sectionCode) { this.sectionCode = sectionCode; }
	public String getSectionName() { return sectionName; }
	public void setSectionName(String sectionName) { this.sectionName = sectionName; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public double getPercent() { return percent; }
	public void setPercent(double percent) { this.percent = percent; }
	public double getAmount() { return amount; }
	public void setAmount(double amount) { this.amount = amount; }
}
