/*
 * Abstract base for a buyer's set of analytical plans. Jackson writes a "type" property holding
 * the subtype name and uses it to choose BuyerAnalyticalBreakdown when reading, since that is the
 * only registered subtype.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/** A buyer's analytical plans. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(BuyerAnalyticalBreakdown.class)})
public abstract class AAnalyticalBreakdown extends OBRecordableObject {

	private String buyerID;
	// Starts empty, and plans keep the order of the list.
	private List<AnalyticalPlan> plans = new ArrayList<>();

	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public List<AnalyticalPlan> getPlans() { return plans; }
	public void setPlans(List<AnalyticalPlan> plans) { this.plans = plans; }
}
