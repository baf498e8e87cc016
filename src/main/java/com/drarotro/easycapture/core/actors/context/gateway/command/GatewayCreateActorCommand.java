/*
 * Runs on the capture actor's thread, where GatewayActor.open can spawn the gateway's actor from
 * the actor context, then sends the resulting WebSocket flow to replyTo. The gateway is registered
 * before the reply, so requests can already be sent to it when the caller gets the flow.
 */
package com.drarotro.easycapture.core.actors.context.gateway.command;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayActor;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayActorCreatedResponse;
import com.drarotro.easycapture.core.model.general.OBVersion;

import org.apache.pekko.actor.typed.ActorRef;

/** Creates the actor of a gateway that opened its WebSocket, replies the socket's flow; ownID (a credential) is not kept. */
public class GatewayCreateActorCommand implements ExecutableCommand {

	private final String senderID;
	private final HostContext hostContext;
	/**
	 * Typed with a lower bound, so any actor that accepts a supertype of the response can be the
	 * target.
	 */
	private final ActorRef<? super GatewayActorCreatedResponse> replyTo;
	private final String name;
	private final OBVersion version;

	public GatewayCreateActorCommand(String senderID, HostContext hostContext, ActorRef<? super GatewayActorCreatedResponse> replyTo,
			String ownID, String name, OBVersion version) {
		this.senderID = senderID;
		this.hostContext = hostContext;
		this.replyTo = replyTo;
		this.name = name;
		this.version = version;
	}

	@Override
	public void execute(CaptureRuntime runtime) {
		replyTo.tell(new GatewayActorCreatedResponse(GatewayActor.open(runtime, hostContext, senderID, name, version)));
	}
}
