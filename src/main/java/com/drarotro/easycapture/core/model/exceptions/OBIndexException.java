package com.drarotro.easycapture.core.model.exceptions;

/** The indexes of a template can not be built or changed. */
public class OBIndexException extends OBException {

	public OBIndexException(String message) {
		super(message);
	}
}
