/*
 * Executed on the capture actor, it reads the host's gateway registry and replies with the
 * gateways connected at that moment, as a copy the receiver can keep.
 */
package com.drarotro.easycapture.core.actors.context.gateway.command;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.context.gateway.Gateway;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayRegistry;

import java.util.List;

import org.apache.pekko.actor.typed.ActorRef;

/** Replies the gateways connected to the host. */
public record GatewayGetInstances(HostContext hostContext, ActorRef<? super List<Gateway>> replyTo) implements ExecutableCommand {

	@Override
	public void execute(CaptureRuntime runtime) {
		replyTo.tell(GatewayRegistry.of(hostContext).getGateways());
	}
}
