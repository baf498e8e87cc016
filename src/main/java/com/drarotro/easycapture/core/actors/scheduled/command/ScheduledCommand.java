/*
 * A message naming a task to run once after delay, keyed by its ScheduledID.
 */
package com.drarotro.easycapture.core.actors.scheduled.command;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;

import java.time.Duration;

/**
 * Runs a task once after a delay (host-wide when hostContext is null).
 */
public class ScheduledCommand implements OBCommand {

	private final HostContext hostContext;

	private final ScheduledID id;

	private final Duration delay;

	private final Runnable task;

	public ScheduledCommand(HostContext hostContext, ScheduledID id, Duration delay, Runnable task) {
		this.hostContext = hostContext;
		this.id = id;
		this.delay = delay;
		this.task = task;
	}

	/**
	 * Host-wide tasks use the bare id name, and host-scoped ones add the domain in front. A domain
	 * d and CHECK_DOCUMENTS give d/CHECK_DOCUMENTS, so each domain has its own key for the same
	 * id.
	 */
	public String getKey() {
		return hostContext == null ? id.name() : hostContext.getDomain() + "/" + id.name();
	}

	public ScheduledID getId() {
		return id;
	}

	public Duration getDelay() {
		return delay;
	}

	public Runnable getTask() {
		return task;
	}
}
