package com.drarotro.easycapture.core.business.document.builder.type;

/** How an index is shown in the validation screen. */
public enum DisplayState {
	VISIBLE, READ_ONLY, HIDDEN
}
