/*
 * The only concrete breakdown Jackson reads; it adds nothing to its base.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

public class BuyerAnalyticalBreakdown extends AAnalyticalBreakdown {
}
