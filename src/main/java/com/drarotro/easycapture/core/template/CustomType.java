package com.drarotro.easycapture.core.template;

/** Business kind of a template's documents. */
public enum CustomType {
	NONE, INVOICE, CREDIT_NOTE, ORDER, DELIVERY_NOTE
}
