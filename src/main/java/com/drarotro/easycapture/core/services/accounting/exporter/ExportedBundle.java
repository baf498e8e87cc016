/*
 * Holds the exported AccountEntryBundle and the STATE its export ended in. Both fields are final
 * and set once by the constructor, so a result cannot be rebound.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;

/** Result of a bundle export. */
public class ExportedBundle {

	private final AccountEntryBundle bundle;
	private final AccountEntryBundle.STATE result;

	public ExportedBundle(AccountEntryBundle bundle, AccountEntryBundle.STATE result) {
		this.bundle = bundle;
		this.result = result;
	}

	public AccountEntryBundle getBundle() { return bundle; }
	public AccountEntryBundle.STATE getResult() { return result; }
}
