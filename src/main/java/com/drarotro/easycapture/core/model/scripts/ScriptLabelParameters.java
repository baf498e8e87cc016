/*
 * Binds its own map, created empty, as "indexes" for a label script.
 */
package com.drarotro.easycapture.core.model.scripts;

import java.util.HashMap;
import java.util.Map;

/** Label script: "indexes" of the document. */
public class ScriptLabelParameters extends ScriptParameters {

	private final Map<String, Object> indexes = new HashMap<>();

	@Override
	protected void addBindings(Map<String, Object> bindings) {
		bindings.put("indexes", indexes);
	}
}
