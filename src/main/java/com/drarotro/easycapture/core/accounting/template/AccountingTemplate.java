/*
 * Abstract base for what every accounting template shares: a name, a default flag, the buyer IDs
 * it covers and schedule data. The class only stores these values.
 */
package com.drarotro.easycapture.core.accounting.template;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Base of import and export templates; scheduleMinutes > 0 runs it on schedule. */
public abstract class AccountingTemplate extends OBRecordableObject {

	private String name;
	private boolean templateDefault;
	/**
	 * Starts empty.
	 */
	private List<String> buyerIDs = new ArrayList<>();
	/**
	 * Defaults to 0, which by the class comment means the template is not run on a schedule.
	 */
	private int scheduleMinutes;
	/**
	 * Stays null until a caller sets it.
	 */
	private Date lastScheduledRun;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isTemplateDefault() { return templateDefault; }
	public void setTemplateDefault(boolean templateDefault) { this.templateDefault = templateDefault; }
	public List<String> getBuyerIDs() { return buyerIDs; }
	public void setBuyerIDs(List<String> buyerIDs) { this.buyerIDs = buyerIDs; }
	public int getScheduleMinutes() { return scheduleMinutes; }
	public void setScheduleMinutes(int scheduleMinutes) { this.scheduleMinutes = scheduleMinutes; }
	public Date getLastScheduledRun() { return lastScheduledRun; }
	public void setLastScheduledRun(Date lastScheduledRun) { this.lastScheduledRun = lastScheduledRun; }
}
