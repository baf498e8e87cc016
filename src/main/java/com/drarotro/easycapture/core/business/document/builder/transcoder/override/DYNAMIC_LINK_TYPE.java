package com.drarotro.easycapture.core.business.document.builder.transcoder.override;

/** What a dynamic transcoding links a value to. */
public enum DYNAMIC_LINK_TYPE {
	NONE, THIRD_PART, ACCOUNT
}
