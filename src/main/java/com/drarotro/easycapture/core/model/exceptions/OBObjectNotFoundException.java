/*
 * Checked OBException that carries only a message.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBObjectNotFoundException extends OBException {
	public OBObjectNotFoundException(String message) {
		super(message);
	}
}
