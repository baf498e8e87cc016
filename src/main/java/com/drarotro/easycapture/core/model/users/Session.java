/*
 * Mutable bean for one client session: login, session id, connection time and last activity. The
 * two times have getters only and are given to the four-argument constructor.
 */
package com.drarotro.easycapture.core.model.users;

/** A registered client session as listed to (and sent back by) the session administration. */
public class Session {

	private String login;
	private String sessionID;
	private long connectionDate;
	private long lastActivity;

	public Session() {
	}

	public Session(String login, String sessionID, long connectionDate, long lastActivity) {
		this.login = login;
		this.sessionID = sessionID;
		this.connectionDate = connectionDate;
		this.lastActivity = lastActivity;
	}

	public String getLogin() { return login; }
	public void setLogin(String login) { this.login = login; }
	public String getSessionID() { return sessionID; }
	public void setSessionID(String sessionID) { this.sessionID = sessionID; }
	public long getConnectionDate() { return connectionDate; }
	public long getLastActivity() { return lastActivity; }
}
