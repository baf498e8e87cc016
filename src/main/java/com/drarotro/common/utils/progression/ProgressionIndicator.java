/*
 * Holds the counters of one long task under this object's lock, so threads reading them see
 * consistent values. start sets the owning session, the total and the message and clears done and
 * error; increment counts steps; finish records the closing message and error flag but keeps total
 * and done. resetFromSession zeroes everything only for the current owner or ALL_SESSIONS: after
 * start("s1", 10, m) and three increments, done is 3, a reset from "s2" changes nothing and a
 * reset from "s1" brings it back to 0.
 */
package com.drarotro.common.utils.progression;

/** Progress of a long task; resetFromSession clears a host-wide indicator only for its owner (or ALL_SESSIONS). */
public class ProgressionIndicator {

	public static final String ALL_SESSIONS = "rm-rf/T0talR3set";

	private final ProgressionIndicatorType type;
	private String sessionID;
	private int total;
	private int done;
	private String message;
	private boolean running;
	private boolean error;

	public ProgressionIndicator(ProgressionIndicatorType type, String sessionID) {
		this.type = type;
		this.sessionID = sessionID;
	}

	public synchronized void start(String sessionID, int total, String message) {
		this.sessionID = sessionID;
		this.total = total;
		this.done = 0;
		this.message = message;
		this.running = true;
		this.error = false;
	}

	public synchronized void increment() {
		done++;
	}

	public synchronized void finish(String message, boolean error) {
		this.message = message;
		this.error = error;
		this.running = false;
	}

	public synchronized void resetFromSession(String sessionID) {
		if (ALL_SESSIONS.equals(sessionID) || sessionID.equals(this.sessionID)) {
			total = 0;
			done = 0;
			message = null;
			running = false;
			error = false;
		}
	}

	public ProgressionIndicatorType getType() { return type; }
	public synchronized String getSessionID() { return sessionID; }
	public synchronized int getTotal() { return total; }
	public synchronized int getDone() { return done; }
	public synchronized String getMessage() { return message; }
	public synchronized boolean isRunning() { return running; }
	public synchronized boolean isError() { return error; }
}
