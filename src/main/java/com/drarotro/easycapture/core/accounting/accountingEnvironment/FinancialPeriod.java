/*
 * Named date range with a null-tolerant value comparison and an inclusive containment test.
 */
package com.drarotro.easycapture.core.accounting.accountingEnvironment;

import java.util.Date;
import java.util.Objects;

/** Financial year (or period) of a buyer. */
public class FinancialPeriod {

	private String name;
	private Date startDate;
	private Date endDate;

	public boolean isEqualsValues(FinancialPeriod other) { return other != null && Objects.equals(name, other.name) && Objects.equals(startDate, other.startDate) && Objects.equals(endDate, other.endDate); }
	/**
	 * Both bounds are inclusive, so a date equal to startDate or endDate is inside; a null bound
	 * leaves that side open, and a null date is never inside.
	 */
	public boolean contains(Date date) { return date != null && (startDate == null || !date.before(startDate)) && (endDate == null || !date.after(endDate)); }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Date getStartDate() { return startDate; }
	public void setStartDate(Date startDate) { this.startDate = startDate; }
	public Date getEndDate() { return endDate; }
	public void setEndDate(Date endDate) { this.endDate = endDate; }
}
