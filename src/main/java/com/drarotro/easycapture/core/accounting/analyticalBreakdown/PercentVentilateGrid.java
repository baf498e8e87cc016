package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import java.util.LinkedHashMap;
import java.util.Map;

/** Spreads an amount by percentage: section code to rate. */
public class PercentVentilateGrid extends AVentilateGrid {

	private Map<String, Double> rates = new LinkedHashMap<>();

	public Map<String, Double> getRates() { return rates; }
	public void setRates(Map<String, Double> rates) { this.rates = rates; }
}
