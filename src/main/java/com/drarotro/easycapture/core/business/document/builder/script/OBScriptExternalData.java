/*
 * Names a scripted object "ExternalData" and hands the script, timeout, gateway ids and engine
 * unchanged to OBScriptedObj.
 */
package com.drarotro.easycapture.core.business.document.builder.script;

import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;

import java.util.List;

/** Script fetching the data an index offers. */
public class OBScriptExternalData extends OBScriptedObj {

	/**
	 * Leaves every field to OBScriptedObj's own defaults.
	 */
	public OBScriptExternalData() {
	}

	public OBScriptExternalData(String script, long timeout, List<String> idGateway, OBJSEngine jsEngine) {
		super("ExternalData", script, timeout, idGateway, jsEngine);
	}
}
