/*
 * Root checked exception of the capture core. The subclasses shown add no state and reuse these
 * constructors.
 */
package com.drarotro.easycapture.core.model.exceptions;

/**
 * Checked error of the capture core.
 */
public class OBException extends Exception {

	public OBException(String message) {
		super(message);
	}

	public OBException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString, as Throwable does.
	 */
	public OBException(Throwable cause) {
		super(cause);
	}
}
