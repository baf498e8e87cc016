package com.drarotro.easycapture.core.business.document.builder.rules;

/** The value must not be blank. */
public class RuleMandatory extends ARuleIndex {

	@Override
	public boolean check(String value) {
		return value != null && !value.isBlank();
	}
}
