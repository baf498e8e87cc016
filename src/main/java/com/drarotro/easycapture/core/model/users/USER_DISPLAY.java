package com.drarotro.easycapture.core.model.users;

/** Source of a document list: the capture inbox, or the DMS workflow tasks of a DMS user. */
public enum USER_DISPLAY {
	CAPTURE, DMS;

	/** CAPTURE when the value is null or unknown. */
	public static USER_DISPLAY getValueFromWS(String value) {
		return DMS.name().equalsIgnoreCase(value) ? DMS : CAPTURE;
	}

	public boolean isAccessibleFrom(OBUser user) {
		return this == CAPTURE || user instanceof DMSUser;
	}
}
