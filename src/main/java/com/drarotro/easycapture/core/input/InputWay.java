package com.drarotro.easycapture.core.input;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/** The channel a document came in by. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(OBProductInputWay.class), @JsonSubTypes.Type(DirectUploadInputWay.class) })
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class InputWay {

	/** The first is the default. */
	@JsonIgnore
	public abstract List<String> getBuyerIDs();
}
