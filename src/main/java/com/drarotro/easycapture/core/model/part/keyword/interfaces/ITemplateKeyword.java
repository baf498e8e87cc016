package com.drarotro.easycapture.core.model.part.keyword.interfaces;

import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** A word identifying the documents of a buyer's template. */
@JsonDeserialize(as = TemplateKeyword.class)
public interface ITemplateKeyword {

	String getValue();
}
