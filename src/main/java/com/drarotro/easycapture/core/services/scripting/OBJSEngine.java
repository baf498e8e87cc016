package com.drarotro.easycapture.core.services.scripting;

/** Where a script runs: a connected gateway or the server's engine. */
public enum OBJSEngine {
	GATEWAY, NASHORN
}
