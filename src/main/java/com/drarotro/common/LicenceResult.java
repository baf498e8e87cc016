package com.drarotro.common;

/** Answer of the licence check when a client asks for a seat. */
public enum LicenceResult {
	OK, NO_LICENCE, LICENCE_EXPIRED, TOO_MANY_CLIENTS
}
