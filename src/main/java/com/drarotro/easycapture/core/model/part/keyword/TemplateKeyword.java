/*
 * Plain holder for a keyword's text; Jackson builds this class wherever an ITemplateKeyword is
 * read.
 */
package com.drarotro.easycapture.core.model.part.keyword;

import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;

public class TemplateKeyword implements ITemplateKeyword {

	private String value;

	@Override
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
