/*
 * One history entry: a state, the login that reached it, when it was reached, and optionally how
 * long it took.
 */
package com.drarotro.easycapture.core.model.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One entry of a document's state history. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocState {
	private DocumentState state;
	private String login;
	/**
	 * Epoch milliseconds; the full constructor stamps the creation time, while the empty one
	 * leaves 0 for Jackson to fill.
	 */
	private long date;
	/**
	 * Boxed so it can be null when no duration was given.
	 */
	private Long duration;

	public DocState() {
	}

	public DocState(DocumentState state, String login, Long duration) {
		this.state = state;
		this.login = login;
		this.duration = duration;
		this.date = System.currentTimeMillis();
	}

	public DocumentState getState() {
		return state;
	}

	public void setState(DocumentState state) {
		this.state = state;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}
}
