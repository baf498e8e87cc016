/*
 * Declares per-buyer analytical breakdown storage: fetch a buyer's breakdown, delete it, and add
 * one plan. That plan is built from its ventilation class, name, code, mandatory flag, group
 * details, sections and ventilation grid.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;

public interface IAnalyticalBreakDownService {

	AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String buyerID);

	/**
	 * Returns the number of breakdowns removed for the buyer.
	 */
	long deleteAnalyticalBreakDownForBuyer(String buyerID);

	/** Replaces the plan with the same code; creates the breakdown if missing. */
	void addAnalyticalBreakdownPartToBuyer(String buyerID, String ventilationClass, String planName, String planCode, boolean mandatory,
			GroupSectionDetails groupSectionDetails, Section[] sections, AVentilateGrid ventilateGrid);
}
