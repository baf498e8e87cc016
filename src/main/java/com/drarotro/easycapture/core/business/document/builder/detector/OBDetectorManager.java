/*
 * Tells whether a page text matches the split rule or the delete rule; a missing rule matches
 * nothing.
 */
package com.drarotro.easycapture.core.business.document.builder.detector;

import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The page rules of a bundle: split and delete. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OBDetectorManager {

	private DetectorRule splitRule;
	private DetectorRule deleteRule;

	/**
	 * The two checks are independent, so a page may match both.
	 */
	public boolean isSplitPage(String pageText) {
		return splitRule != null && splitRule.matches(pageText);
	}

	public boolean isDeletedPage(String pageText) {
		return deleteRule != null && deleteRule.matches(pageText);
	}

	public DetectorRule getSplitRule() { return splitRule; }
	public void setSplitRule(DetectorRule splitRule) { this.splitRule = splitRule; }
	public DetectorRule getDeleteRule() { return deleteRule; }
	public void setDeleteRule(DetectorRule deleteRule) { this.deleteRule = deleteRule; }
}
