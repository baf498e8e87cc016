/*
 * Wraps a script runnable and its priority as a command. execute does not run the task itself but
 * submits it to the runtime's heavy-task pool at that priority, and the pool decides when it runs.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;

/** Runs a script on the heavy-task workers. */
public class ScriptTaskCommand implements ExecutableCommand {

	private final HeavyTaskPriority priority;
	private final Runnable task;

	public ScriptTaskCommand(HeavyTaskPriority priority, Runnable task) {
		this.priority = priority;
		this.task = task;
	}

	@Override
	public void execute(CaptureRuntime runtime) {
		runtime.heavyTasks().submit(priority, task);
	}
}
