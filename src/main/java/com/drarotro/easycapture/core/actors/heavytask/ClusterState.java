/*
 * A snapshot of the heavy-task worker pool: whether it is up, its size, the active, queued and
 * completed task counts, the number of restarts and the time the current pool started. The
 * package-private constructor sets every field at once. The public no-argument one leaves the
 * fields at their defaults. There are no setters, so no field is reassigned after construction.
 */
package com.drarotro.easycapture.core.actors.heavytask;

import java.util.Date;

/**
 * State of the heavy-task workers, as polled by the server.
 */
public class ClusterState {

	private boolean up;

	private int workers;

	private int running;

	private int waiting;

	private long done;

	private int restarts;

	private Date startedAt;

	public ClusterState() {
	}

	ClusterState(boolean up, int workers, int running, int waiting, long done, int restarts, Date startedAt) {
		this.up = up;
		this.workers = workers;
		this.running = running;
		this.waiting = waiting;
		this.done = done;
		this.restarts = restarts;
		this.startedAt = startedAt;
	}

	public boolean isUp() {
		return up;
	}

	public int getWorkers() {
		return workers;
	}

	public int getRunning() {
		return running;
	}

	public int getWaiting() {
		return waiting;
	}

	public long getDone() {
		return done;
	}

	public int getRestarts() {
		return restarts;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	@Override
	public String toString() {
		return (up ? "UP" : "DOWN") + " workers=" + workers + " running=" + running + " waiting=" + waiting + " done="
				+ done + " restarts=" + restarts + " since=" + startedAt;
	}
}
