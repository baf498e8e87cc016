package com.drarotro.easycapture.core.business.document.builder.extractor.obregex;

import java.util.regex.Pattern;

/** The value is what the expression matches right after a label (case-insensitive, optional colon). */
public class OBLabelRegex extends AOBRegex {

	private String label;

	@Override
	protected Pattern pattern() {
		return Pattern.compile(Pattern.quote(label == null ? "" : label) + "\\s*:?\\s*(" + getRegex() + ")", Pattern.CASE_INSENSITIVE);
	}

	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
}
