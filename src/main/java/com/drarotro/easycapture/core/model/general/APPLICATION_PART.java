package com.drarotro.easycapture.core.model.general;

/** The screens a document can be shown in. */
public enum APPLICATION_PART {
	DOCUMENTS, VALIDATION, VIDEOCODAGE
}
