/*
 * States a client reports for an archive download; only DOWNLOADING keeps the archive on disk.
 */
package com.drarotro.easycapture.core.services.db;

public enum DownloadDBState {
	DOWNLOADING, DONE, ERROR
}
