/*
 * Builds the capture server's top actor. At setup it creates one heavy-task cluster and one
 * CaptureRuntime, shared by every command it then receives. Scheduling messages start keyed timers
 * that send RunTask back to the actor. RunTask runs its task on the common fork-join pool, while
 * an ExecutableCommand runs on the actor thread with the runtime. Stopping the actor stops the
 * cluster.
 */
package com.drarotro.easycapture.core.actors;

import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskCluster;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.actors.scheduled.command.ScheduledCommand;
import com.google.inject.Injector;

import java.util.concurrent.CompletableFuture;

import org.apache.pekko.actor.typed.Behavior;
import org.apache.pekko.actor.typed.PostStop;
import org.apache.pekko.actor.typed.javadsl.Behaviors;

import play.Logger;

/**
 * Guardian of the capture server: schedules tasks and executes the commands sent to it.
 */
public final class CaptureActor {

	private static final Logger.ALogger logger = Logger.of(CaptureActor.class);

	private CaptureActor() {
	}

	/**
	 * A scheduled task whose time has come.
	 */
	private static final class RunTask implements OBCommand {

		private final ScheduledCommand schedule;

		private RunTask(ScheduledCommand schedule) {
			this.schedule = schedule;
		}
	}

	public static Behavior<OBCommand> create(Injector injector, int heavyTaskWorkers) {
		return Behaviors.setup(context -> Behaviors.withTimers(timers -> {
			HeavyTaskCluster heavyTasks = new HeavyTaskCluster(heavyTaskWorkers);
			CaptureRuntime runtime = new CaptureRuntime(context, injector, heavyTasks);
			return Behaviors.receive(OBCommand.class)
					.onMessage(RepeatScheduledCommand.class, c -> {
						// Starting a timer with a key already in use cancels the earlier one, so a
						// new schedule with the same key replaces it.
						timers.startTimerAtFixedRate(c.getKey(), new RunTask(c), c.getDelay(), c.getInterval());
						return Behaviors.same();
					})
					.onMessage(ScheduledCommand.class, c -> {
						timers.startSingleTimer(c.getKey(), new RunTask(c), c.getDelay());
						return Behaviors.same();
					})
					.onMessage(RunTask.class, t -> run(t.schedule))
					.onMessage(ExecutableCommand.class, c -> {
						// Caught so that a failing command is only logged; an uncaught exception
						// would reach supervision, which by default stops a typed actor along with
						// its timers.
						try {
							c.execute(runtime);
						} catch (Exception e) {
							logger.error("Command " + c.getClass().getSimpleName() + " failed", e);
						}
						return Behaviors.same();
					})
					.onSignal(PostStop.class, s -> {
						heavyTasks.stop();
						return Behaviors.same();
					})
					.build();
		}));
	}

	private static Behavior<OBCommand> run(ScheduledCommand schedule) {
		boolean log = !(schedule instanceof RepeatScheduledCommand) || ((RepeatScheduledCommand) schedule).isLogEachRun();
		// The task runs off the actor thread, so a long run does not hold up messages; a
		// fixed-rate timer still fires meanwhile, so runs of one task can overlap.
		CompletableFuture.runAsync(() -> {
			if (log) {
				logger.info("Run scheduled task " + schedule.getKey());
			}
			try {
				schedule.getTask().run();
			} catch (Exception e) {
				logger.error("Scheduled task " + schedule.getKey() + " failed", e);
			}
		});
		return Behaviors.same();
	}
}
