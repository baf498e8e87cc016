package com.drarotro.easycapture.core.model.connectors.output;

// Moment of the document workflow at which an output connector sends the document.
public enum OutputTrigger {
	AFTER_VIDEOCODAGE,
	AFTER_ACCOUNTS_ENTRY
}
