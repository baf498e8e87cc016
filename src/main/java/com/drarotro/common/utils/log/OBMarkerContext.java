package com.drarotro.common.utils.log;

/**
 * Markers that tag log lines by subject.
 */
public enum OBMarkerContext {
	HTTP_Request,
	ProgressionIndicator
}
