/*
 * Binds the accounting configuration, plus a new empty map as "document", for a document export
 * script. Each bindings() call creates a fresh map, so one run's content never reaches the next.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

import java.util.HashMap;
import java.util.Map;

/** Document export script: "configuration" and "document". */
public class DocumentExportScriptParameters extends ScriptParameters {

	private final GeneralAccountingConfiguration configuration;

	public DocumentExportScriptParameters(GeneralAccountingConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	protected void addBindings(Map<String, Object> bindings) {
		bindings.put("configuration", configuration);
		bindings.put("document", new HashMap<>());
	}
}
