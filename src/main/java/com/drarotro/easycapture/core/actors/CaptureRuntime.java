/*
 * What every ExecutableCommand receives: the actor's context, its own reference for sending
 * follow-up commands, Guice lookups, and the heavy-task cluster. The package-private constructor
 * leaves its creation to this package.
 */
package com.drarotro.easycapture.core.actors;

import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskCluster;
import com.google.inject.Injector;

import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.javadsl.ActorContext;

/**
 * What a command reaches while the capture actor executes it.
 */
public class CaptureRuntime {

	private final ActorContext<OBCommand> context;

	private final Injector injector;

	private final HeavyTaskCluster heavyTasks;

	CaptureRuntime(ActorContext<OBCommand> context, Injector injector, HeavyTaskCluster heavyTasks) {
		this.context = context;
		this.injector = injector;
		this.heavyTasks = heavyTasks;
	}

	public ActorContext<OBCommand> context() {
		return context;
	}

	public ActorRef<OBCommand> self() {
		return context.getSelf();
	}

	/**
	 * Asks the injector on every call; whether the same instance comes back depends on its binding
	 * scope.
	 */
	public <T> T get(Class<T> type) {
		return injector.getInstance(type);
	}

	public HeavyTaskCluster heavyTasks() {
		return heavyTasks;
	}
}
