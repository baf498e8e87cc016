package com.drarotro.easycapture.core.actors.commands;

import com.drarotro.easycapture.core.actors.CaptureRuntime;

/**
 * Command that carries what the capture actor does with it; runs on the actor's thread.
 */
public interface ExecutableCommand extends OBCommand {

	void execute(CaptureRuntime runtime);
}
