/*
 * One index of a template; Jackson builds a DocIndexExtractorImpl whenever this interface is
 * deserialized.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** One index of a template. */
@JsonDeserialize(as = DocIndexExtractorImpl.class)
public interface DocIndexExtractor {

	String getIndexID();
}
