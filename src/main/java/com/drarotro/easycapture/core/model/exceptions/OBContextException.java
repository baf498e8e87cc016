package com.drarotro.easycapture.core.model.exceptions;

/**
 * No host context can be found or built for a domain.
 */
public class OBContextException extends OBException {

	public OBContextException(String message) {
		super(message);
	}
}
