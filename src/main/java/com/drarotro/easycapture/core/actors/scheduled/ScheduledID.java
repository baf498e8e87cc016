package com.drarotro.easycapture.core.actors.scheduled;

/**
 * Keys of the scheduled tasks: a new schedule replaces the one with the same key.
 */
public enum ScheduledID {
	CHECK_DOCUMENTS,
	CHECK_BIRTHDATE,
	CHECK_BIRTHDATE_ON_START,
	DELETE_WASTED_DOCUMENTS_IN_TRASH,
	DELETE_WASTED_DOCUMENTS_IN_TRASH_ON_START,
	CHECK_LICENCES,
	REFRESH_CLUSTER_STATUS,
	DMS_INPUT,
	ACCOUNTING_IMPORT,
	ACCOUNTING_EXPORT
}
