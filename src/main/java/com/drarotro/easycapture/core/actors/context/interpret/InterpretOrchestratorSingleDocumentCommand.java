/*
 * Looks up the interpreter on the actor thread, then runs the interpretation on the heavy-task
 * workers at the requested priority, so the actor stays free. The result goes back as a
 * one-element list, and only when a replyTo was given.
 */
package com.drarotro.easycapture.core.actors.context.interpret;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.workflow.interpretation.DocumentInterpreter;

import java.util.List;

import org.apache.pekko.actor.typed.ActorRef;

/** Interprets one document on the heavy-task workers, then answers replyTo (if any) with the resulting documents. */
public record InterpretOrchestratorSingleDocumentCommand(HostContext hostContext, HeavyTaskPriority priority,
		ActorRef<OBCommand> replyTo, DocumentBean bean, boolean keepThirdPartAndTemplate, boolean unlockAfter)
		implements ExecutableCommand {
	@Override
	public void execute(CaptureRuntime runtime) {
		DocumentInterpreter interpreter = runtime.get(DocumentInterpreter.class);
		// replyTo.tell is called from the worker thread, which actor references allow.
		runtime.heavyTasks().submit(priority, () -> {
			DocumentBean result = interpreter.interpret(hostContext, bean, keepThirdPartAndTemplate, unlockAfter);
			if (replyTo != null)
				replyTo.tell(new InterpretOrchestratorSingleDocumentResponse(List.of(result)));
		});
	}
}
