package com.drarotro.easycapture.core.input;

/** Products that send documents to the capture. */
public enum ProductIWType {
	GATEWAY, DMS, MAIL, SCAN, API
}
