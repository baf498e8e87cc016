/*
 * Tests a text against a keyword list, ignoring case. Every keyword must appear when matchAll is
 * set, and at least one otherwise.
 */
package com.drarotro.easycapture.core.business.document.builder.detector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Finds a text by keywords: all of them, or any. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Detector {

	private List<String> keywords = new ArrayList<>();
	private boolean matchAll;

	public boolean matches(String text) {
		// A null text or a null or empty keyword list never matches, even with matchAll, where
		// allMatch on an empty stream would be true.
		if (text == null || keywords == null || keywords.isEmpty()) {
			return false;
		}
		String lower = text.toLowerCase(Locale.ROOT);
		return matchAll ? keywords.stream().allMatch(k -> lower.contains(k.toLowerCase(Locale.ROOT)))
				: keywords.stream().anyMatch(k -> lower.contains(k.toLowerCase(Locale.ROOT)));
	}

	public List<String> getKeywords() { return keywords; }
	public void setKeywords(List<String> keywords) { this.keywords = keywords; }
	public boolean isMatchAll() { return matchAll; }
	public void setMatchAll(boolean matchAll) { this.matchAll = matchAll; }
}
