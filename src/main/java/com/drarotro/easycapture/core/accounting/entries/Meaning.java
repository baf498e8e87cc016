package com.drarotro.easycapture.core.accounting.entries;

/** Side of an account entry line. */
public enum Meaning {
	DEBIT, CREDIT;

	public Meaning opposite() { return this == DEBIT ? CREDIT : DEBIT; }
}
