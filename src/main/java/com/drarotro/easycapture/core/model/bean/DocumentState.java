package com.drarotro.easycapture.core.model.bean;

/** Life cycle of a document: absorbed, interpreted, validated, exported, or put in the trash (DELETE_*). */
public enum DocumentState {
	ABSORPTION, INTERPRETATION, REINTERPRETATION, ERROR, WORKFLOW_DONE, VIDEOCODAGE_DONE, ENTRY_DONE,
	ANALYTICAL_BREAKDOWN_DONE, DOCUMENT_FINAL, DELETE_MANUAL, DELETE_SPLIT, DELETE_MERGE;

	public boolean isDeleted() {
		return name().startsWith("DELETE_");
	}

	/** Not in the trash, not being processed. */
	public boolean canBeReinterpreted() {
		return this == ERROR || this == WORKFLOW_DONE || this == VIDEOCODAGE_DONE;
	}
}
