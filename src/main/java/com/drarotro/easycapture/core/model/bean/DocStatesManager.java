/*
 * Keeps a document's state history as an ordered list of DocState entries, appended one at a time.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** State history of a document (who reached which state, when, in how long). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocStatesManager {
	/**
	 * Starts empty, not null, though the setter can replace it.
	 */
	private List<DocState> docStateStatus = new ArrayList<>();

	public void addDocState(OBUser user, DocumentState state, Long duration) {
		// A null user records a null login; the entry is stamped with the current time.
		docStateStatus.add(new DocState(state, user != null ? user.getLogin() : null, duration));
	}

	public List<DocState> getDocStateStatus() {
		return docStateStatus;
	}

	public void setDocStateStatus(List<DocState> docStateStatus) {
		this.docStateStatus = docStateStatus;
	}
}
