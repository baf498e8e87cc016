/*
 * Wraps an accounting job so that execute hands it to the runtime's heavy-task pool at normal
 * priority. Progression for the session starts in the constructor, before the job is queued, with
 * a total of one step. On success the step is counted and progression finishes with the job's
 * message. A failure is logged and finishes progression with the error flag set.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;

import java.util.concurrent.Callable;

/** Runs an accounting job on the heavy-task workers, reporting to the session's progression. */
public class AccountingTaskCommand implements ExecutableCommand {

	private final Runnable task;

	/** then runs after the job, whatever its outcome. */
	public AccountingTaskCommand(HostContext hostContext, String sessionID, String title, Callable<String> job, Runnable then) {
		// Without a session ID no progression is tracked, and every progression call below is
		// skipped.
		ProgressionIndicator progression = sessionID == null ? null : hostContext.getProgressionIndicatorFromSpecificID(sessionID, true);
		if (progression != null) {
			progression.start(sessionID, 1, title);
		}
		this.task = () -> {
			try {
				String message = job.call();
				if (progression != null) {
					progression.increment();
					progression.finish(message, false);
				}
			} catch (Exception e) {
				// The exception is caught and not rethrown, so the heavy-task pool sees the task
				// complete normally.
				new OBLogger(AccountingTaskCommand.class, hostContext).error(title + " failed", e);
				if (progression != null) {
					progression.finish(title + " failed: " + e.getMessage(), true);
				}
			} finally {
				then.run();
			}
		};
	}

	@Override
	public void execute(CaptureRuntime runtime) {
		runtime.heavyTasks().submit(HeavyTaskPriority.NORMAL, task);
	}
}
