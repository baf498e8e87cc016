package com.drarotro.easycapture.core.model.exceptions;

/** A job of the same kind is already running. */
public class OBAlreadyProcessingException extends OBException {

	public OBAlreadyProcessingException(String message) {
		super(message);
	}
}
