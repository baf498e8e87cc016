/*
 * Keeps one analytical breakdown per buyer in the host's analyticalBreakdowns Mongo collection,
 * found and deleted by its buyerID field. Adding a plan reads the buyer's breakdown and creates a
 * BuyerAnalyticalBreakdown when none exists. It then builds the plan from the arguments, swaps it
 * in for any plan with the same code, and saves the whole document back.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalPlan;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.BuyerAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class AnalyticalBreakDownService implements IAnalyticalBreakDownService {

	private final MongoDAO<AAnalyticalBreakdown> analyticalBreakdownDAO;

	@Inject
	public AnalyticalBreakDownService(@Assisted HostContext hostContext) {
		// The empty braces make an anonymous MongoDAO subclass, bound to this service's host
		// context for its whole life.
		this.analyticalBreakdownDAO = new MongoDAO<>(hostContext, "analyticalBreakdowns", AAnalyticalBreakdown.class) {};
	}

	@Override
	public AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String buyerID) {
		return analyticalBreakdownDAO.findOne(Filters.eq("buyerID", buyerID));
	}

	@Override
	public long deleteAnalyticalBreakDownForBuyer(String buyerID) {
		// Returns the count that deleteMany reports for the buyer's filter.
		return analyticalBreakdownDAO.deleteMany(Filters.eq("buyerID", buyerID));
	}

	@Override
	public void addAnalyticalBreakdownPartToBuyer(String buyerID, String ventilationClass, String planName, String planCode, boolean mandatory,
			GroupSectionDetails groupSectionDetails, Section[] sections, AVentilateGrid ventilateGrid) {
		AAnalyticalBreakdown breakdown = getAnalyticalBreakDownByBuyer(buyerID);
		// A null from findOne means the buyer has no breakdown yet, so a new one is started and
		// only reaches the collection through the save below.
		if (breakdown == null) {
			breakdown = new BuyerAnalyticalBreakdown();
			breakdown.setBuyerID(buyerID);
		}
		AnalyticalPlan plan = new AnalyticalPlan();
		plan.setVentilationClass(ventilationClass);
		plan.setName(planName);
		plan.setCode(planCode);
		plan.setMandatory(mandatory);
		plan.setGroupSectionDetails(groupSectionDetails);
		// Copying into a new ArrayList gives the plan a list it can grow later, which
		// Arrays.asList alone would not. A null array gives an empty list rather than null.
		plan.setSections(sections != null ? new ArrayList<>(Arrays.asList(sections)) : new ArrayList<>());
		plan.setVentilateGrid(ventilateGrid);
		// Removing by code before adding keeps at most one plan per code: adding plan P1 twice
		// leaves only the newer P1, now at the end of the list. Objects.equals lets a null
		// planCode replace a stored plan whose code is null.
		breakdown.getPlans().removeIf(p -> Objects.equals(p.getCode(), planCode));
		breakdown.getPlans().add(plan);
		// The whole breakdown is saved, so the removal and the addition are stored together.
		analyticalBreakdownDAO.save(breakdown);
	}
}
