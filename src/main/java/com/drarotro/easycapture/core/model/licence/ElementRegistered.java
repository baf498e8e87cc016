/*
 * Tracks one logged-in session: the user, the session id, the connection time and the last
 * activity. Expiry is judged against a clock value the caller supplies, while touch reads the
 * system clock. lastActivity is volatile, so a touch on one thread is seen by another thread
 * checking expiry.
 */
package com.drarotro.easycapture.core.model.licence;

import com.drarotro.easycapture.core.model.users.OBUser;

/** A logged-in client, expiring after its timeout without activity. */
public class ElementRegistered {

	private final OBUser user;
	private final String sessionID;
	private final long connectionDate;
	private final long timeoutMillis;
	private volatile long lastActivity;

	public ElementRegistered(OBUser user, String sessionID, long timeoutMillis) {
		this.user = user;
		this.sessionID = sessionID;
		this.timeoutMillis = timeoutMillis;
		this.connectionDate = System.currentTimeMillis();
		this.lastActivity = connectionDate;
	}

	/**
	 * The test is strictly greater than. With a timeout of 1000 and last activity at 0, now 1000
	 * is not expired and now 1001 is.
	 */
	public boolean isExpired(long now) {
		return now - lastActivity > timeoutMillis;
	}

	public void touch() {
		lastActivity = System.currentTimeMillis();
	}

	public OBUser getUser() { return user; }
	public String getSessionID() { return sessionID; }
	public long getConnectionDate() { return connectionDate; }
	public long getLastActivity() { return lastActivity; }
}
