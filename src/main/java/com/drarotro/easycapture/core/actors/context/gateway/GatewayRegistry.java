/*
 * Keeps one registry per host in the host state under "gateways", mapping sender id to gateway.
 * GatewayActor registers on open and unregisters on close. request looks the gateway up, hands the
 * message and a fresh future to its actor, and bounds the wait.
 */
package com.drarotro.easycapture.core.actors.context.gateway;

import com.drarotro.easycapture.context.HostContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.pekko.actor.typed.ActorRef;

/** Gateways connected to a host, by sender id; a reconnection replaces the previous one. */
public class GatewayRegistry {

	private final Map<String, Gateway> gateways = new ConcurrentHashMap<>();

	public static GatewayRegistry of(HostContext hostContext) {
		return hostContext.getState("gateways", GatewayRegistry::new);
	}

	void register(Gateway gateway) {
		// The replaced gateway's actor gets Closed, which fails its pending requests and stops it
		// without removing this new entry.
		Gateway previous = gateways.put(gateway.getId(), gateway);
		if (previous != null)
			previous.getActor().tell(GatewayActor.Closed.INSTANCE);
	}

	void unregister(ActorRef<GatewayActor.Message> actor) {
		gateways.values().removeIf(g -> g.getActor().equals(actor));
	}

	public List<Gateway> getGateways() {
		// A copy, so callers get a snapshot that later connections do not change.
		return new ArrayList<>(gateways.values());
	}

	/** The gateway's answer; fails when it is not connected, leaves or does not answer in time. */
	public CompletionStage<JsonNode> request(String gatewayID, ObjectNode message, Duration timeout) {
		Gateway gateway = gateways.get(gatewayID);
		if (gateway == null)
			return CompletableFuture.failedFuture(new IllegalStateException("Gateway not connected: " + gatewayID));
		CompletableFuture<JsonNode> answer = new CompletableFuture<>();
		gateway.getActor().tell(new GatewayActor.Send(message, answer));
		// orTimeout completes this same future with a TimeoutException once the timeout passes;
		// for example, 30 seconds becomes 30000 ms.
		return answer.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
	}
}
