/*
 * Two display flags of a document type, for account entries and for the analytical breakdown, both
 * shown by default because each starts as true.
 */
package com.drarotro.easycapture.core.template.index.display;

/** Which screens the documents of a type show. */
public class DisplayBehavior {

	private boolean showAccountEntries = true;
	private boolean showAnalyticalBreakdown = true;

	public boolean isShowAccountEntries() { return showAccountEntries; }
	public void setShowAccountEntries(boolean showAccountEntries) { this.showAccountEntries = showAccountEntries; }
	public boolean isShowAnalyticalBreakdown() { return showAnalyticalBreakdown; }
	public void setShowAnalyticalBreakdown(boolean showAnalyticalBreakdown) { this.showAnalyticalBreakdown = showAnalyticalBreakdown; }
}
