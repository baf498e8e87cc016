package com.drarotro.easycapture.core.actors.heavytask.command;

import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;

/** Stops the heavy-task workers and starts new ones. */
public class ManualRestartClusterCommand implements ExecutableCommand {

	@Override
	public void execute(CaptureRuntime runtime) {
		runtime.heavyTasks().restart();
	}
}
