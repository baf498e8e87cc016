package com.drarotro.common.license.qlm.exception;

/** The licence server refused the key. */
public class QLMInvalidLicenceException extends Exception {

	public QLMInvalidLicenceException(String message) {
		super(message);
	}
}
