package com.drarotro.easycapture.core.actors.scheduled.command;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;

import java.time.Duration;

/**
 * Runs a task after an initial delay, then at a fixed interval; logs each run unless told not to.
 */
public class RepeatScheduledCommand extends ScheduledCommand {

	private final Duration interval;

	private final boolean logEachRun;

	public RepeatScheduledCommand(HostContext hostContext, ScheduledID id, Duration initialDelay, Duration interval,
			Runnable task) {
		this(hostContext, id, initialDelay, interval, task, true);
	}

	public RepeatScheduledCommand(HostContext hostContext, ScheduledID id, Duration initialDelay, Duration interval,
			Runnable task, boolean logEachRun) {
		super(hostContext, id, initialDelay, task);
		this.interval = interval;
		this.logEachRun = logEachRun;
	}

	public Duration getInterval() {
		return interval;
	}

	public boolean isLogEachRun() {
		return logEachRun;
	}
}
