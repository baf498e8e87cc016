/*
 * Checked OBException whose one constructor always takes a message and a cause.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBWSException extends OBException {
	public OBWSException(String message, Throwable cause) {
		super(message, cause);
	}
}
