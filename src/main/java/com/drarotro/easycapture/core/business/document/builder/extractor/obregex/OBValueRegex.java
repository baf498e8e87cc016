package com.drarotro.easycapture.core.business.document.builder.extractor.obregex;

import java.util.regex.Pattern;

/** The value is what the expression matches anywhere. */
public class OBValueRegex extends AOBRegex {

	@Override
	protected Pattern pattern() {
		return Pattern.compile(getRegex());
	}
}
