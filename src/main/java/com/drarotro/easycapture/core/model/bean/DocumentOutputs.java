/*
 * Mutable, JSON-mapped holder of a document's sending outcome: a success flag and error, DMS ids
 * and waiting comments per config, a pending validation task with its user, lists of pending and
 * sent connectors, and the states to apply on success or failure. The maps and lists start empty,
 * so their getters return no null on a fresh instance. The setters store whatever they are given,
 * null included.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Output state of a document: send result, ids given by each DMS config, comments and task waiting for the DMS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutputs {
	private boolean sentSuccess;
	private String errorMessage;
	/**
	 * Keyed by DMS config id, with one DMS id per config, so a second put for the same config
	 * replaces the first id.
	 */
	private Map<String, String> dmsIds = new HashMap<>();
	private Map<String, List<DMSComment>> waitingComments = new HashMap<>();
	private DMSTaskValidation validationTask;
	private String validationUserID;
	/**
	 * pendingConnectors and sentConnectors are separate lists. Nothing here moves an entry from
	 * one to the other or stops an entry from being in both.
	 */
	private List<String> pendingConnectors = new ArrayList<>();
	private List<String> sentConnectors = new ArrayList<>();
	/**
	 * Either state may be null, and this class does not choose between them.
	 */
	private DocumentState successState;
	private DocumentState failState;

	public boolean isSentSuccess() {
		return sentSuccess;
	}

	public void setSentSuccess(boolean sentSuccess) {
		this.sentSuccess = sentSuccess;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Map<String, String> getDmsIds() {
		return dmsIds;
	}

	public void setDmsIds(Map<String, String> dmsIds) {
		this.dmsIds = dmsIds;
	}

	public Map<String, List<DMSComment>> getWaitingComments() {
		return waitingComments;
	}

	public void setWaitingComments(Map<String, List<DMSComment>> waitingComments) {
		this.waitingComments = waitingComments;
	}

	/**
	 * Null-safe read for one config: a missing map or a missing key yields a new empty list that
	 * is not stored. Adding to that list does not reach waitingComments, so changes must go
	 * through the map getter.
	 */
	public List<DMSComment> getWaitingComments(String dmsConfigID) {
		return waitingComments == null ? new ArrayList<>() : waitingComments.getOrDefault(dmsConfigID, new ArrayList<>());
	}

	public DMSTaskValidation getValidationTask() {
		return validationTask;
	}

	public void setValidationTask(DMSTaskValidation validationTask) {
		this.validationTask = validationTask;
	}

	public String getValidationUserID() {
		return validationUserID;
	}

	public void setValidationUserID(String validationUserID) {
		this.validationUserID = validationUserID;
	}

	public List<String> getPendingConnectors() {
		return pendingConnectors;
	}

	public void setPendingConnectors(List<String> pendingConnectors) {
		this.pendingConnectors = pendingConnectors;
	}

	public List<String> getSentConnectors() {
		return sentConnectors;
	}

	public void setSentConnectors(List<String> sentConnectors) {
		this.sentConnectors = sentConnectors;
	}

	public DocumentState getSuccessState() {
		return successState;
	}

	public void setSuccessState(DocumentState successState) {
		this.successState = successState;
	}

	public DocumentState getFailState() {
		return failState;
	}

	public void setFailState(DocumentState failState) {
		this.failState = failState;
	}
}
