/*
 * Names a scripted object "Consistency" and hands the script, timeout, gateway ids and engine
 * unchanged to OBScriptedObj.
 */
package com.drarotro.easycapture.core.business.document.builder.script;

import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;

import java.util.List;

/** Script checking an index value against the document. */
public class OBScriptConsistency extends OBScriptedObj {

	/**
	 * Leaves every field to OBScriptedObj's own defaults.
	 */
	public OBScriptConsistency() {
	}

	public OBScriptConsistency(String script, long timeout, List<String> idGateway, OBJSEngine jsEngine) {
		super("Consistency", script, timeout, idGateway, jsEngine);
	}
}
