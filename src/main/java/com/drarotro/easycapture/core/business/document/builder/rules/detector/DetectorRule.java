/*
 * Holds one page rule read from JSON, where unknown properties are ignored, and tests a page's
 * text against the rule's detectors.
 */
package com.drarotro.easycapture.core.business.document.builder.rules.detector;

import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** A page rule: active when one of its detectors finds the page text. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetectorRule {

	private boolean active;
	private List<Detector> detectors = new ArrayList<>();

	public boolean matches(String pageText) {
		// An inactive rule, a null list or an empty list all give false. Otherwise the result is
		// true as soon as one detector matches, and the later detectors are not asked.
		return active && detectors != null && detectors.stream().anyMatch(d -> d.matches(pageText));
	}

	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public List<Detector> getDetectors() { return detectors; }
	public void setDetectors(List<Detector> detectors) { this.detectors = detectors; }
}
