package com.drarotro.easycapture.core.dao.bean;

/** A database write or read failed. */
public class DaoDatabaseException extends Exception {
	public DaoDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
