package com.drarotro.easycapture.core.model.exceptions;

/** Thrown when an object with the same identifying values already exists. */
public class OBSimilarObjectException extends OBException {

	public OBSimilarObjectException(String message) {
		super(message);
	}
}
