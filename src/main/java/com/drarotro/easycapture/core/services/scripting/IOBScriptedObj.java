package com.drarotro.easycapture.core.services.scripting;

import java.util.List;

/** A script and how to run it. */
public interface IOBScriptedObj {

	String getName();

	String getScript();

	long getTimeout();

	List<String> getIdGateway();

	OBJSEngine getJsEngine();

	void setJsEngine(OBJSEngine jsEngine);
}
