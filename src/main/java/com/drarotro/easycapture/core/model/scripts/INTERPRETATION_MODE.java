package com.drarotro.easycapture.core.model.scripts;

/** Who runs a script: the client (validation, debug) or the server. */
public enum INTERPRETATION_MODE {
	CLIENT, SERVER
}
