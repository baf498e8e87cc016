/*
 * Holds a database clean request: the collections to empty, whether stored files go too, an
 * optional cutoff date, and the caller's user and session, which are left out of JSON output.
 */
package com.drarotro.easycapture.core.services.db;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/** What cleanDB deletes: entries of the named collections and, with files, stored files (only before beforeDate if set). */
public class CleanDBParameters {

	/**
	 * Defaults to empty, so a request that leaves this out names no collection.
	 */
	private List<String> collections = new ArrayList<>();
	private boolean files;
	private String beforeDate;
	private OBUser user;
	private String sessionID;

	public List<String> getCollections() { return collections; }
	public void setCollections(List<String> collections) { this.collections = collections; }
	public boolean isFiles() { return files; }
	public void setFiles(boolean files) { this.files = files; }
	public String getBeforeDate() { return beforeDate; }
	public void setBeforeDate(String beforeDate) { this.beforeDate = beforeDate; }
	@JsonIgnore
	public OBUser getUser() { return user; }
	public void setUser(OBUser user) { this.user = user; }
	@JsonIgnore
	public String getSessionID() { return sessionID; }
	public void setSessionID(String sessionID) { this.sessionID = sessionID; }
}
