/*
 * A command that, when executed, replies to the given actor with a ClusterState snapshot of the
 * heavy-task workers.
 */
package com.drarotro.easycapture.core.actors.heavytask.command;

import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.heavytask.ClusterState;

import org.apache.pekko.actor.typed.ActorRef;

/**
 * Asks the state of the heavy-task workers.
 */
public class GetClusterModuleStateCommand implements ExecutableCommand {

	private final ActorRef<ClusterState> replyTo;

	public GetClusterModuleStateCommand(ActorRef<ClusterState> replyTo) {
		this.replyTo = replyTo;
	}

	@Override
	public void execute(CaptureRuntime runtime) {
		// The snapshot is taken when the command runs, not when it is created.
		replyTo.tell(runtime.heavyTasks().getState());
	}
}
