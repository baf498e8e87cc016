/*
 * Binds the accounting configuration, plus a new empty list as "entries", for an account-entry
 * export script. Each bindings() call gets a fresh list, so nothing one run puts in it is seen by
 * the next.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

import java.util.ArrayList;
import java.util.Map;

/** Account-entry export script: "configuration" and "entries". */
public class AccountEntryExportScriptParameters extends ScriptParameters {

	private final GeneralAccountingConfiguration configuration;

	public AccountEntryExportScriptParameters(GeneralAccountingConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	protected void addBindings(Map<String, Object> bindings) {
		bindings.put("configuration", configuration);
		bindings.put("entries", new ArrayList<>());
	}
}
