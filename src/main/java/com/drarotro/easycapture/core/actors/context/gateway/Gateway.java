/*
 * Immutable description of one connected gateway. It is written to JSON with its id, name, version
 * and connection time, while the actor reference stays out of it.
 */
package com.drarotro.easycapture.core.actors.context.gateway;

import com.drarotro.easycapture.core.model.general.OBVersion;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.pekko.actor.typed.ActorRef;

/** A connected gateway; its actor holds the WebSocket connection. */
public class Gateway {

	private final String id;
	private final String name;
	private final OBVersion version;
	/**
	 * Milliseconds since the epoch, taken when the object is built, which GatewayActor.open does
	 * just before registering it.
	 */
	private final long connectionDate = System.currentTimeMillis();
	private final ActorRef<GatewayActor.Message> actor;

	public Gateway(String id, String name, OBVersion version, ActorRef<GatewayActor.Message> actor) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.actor = actor;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public OBVersion getVersion() { return version; }
	public long getConnectionDate() { return connectionDate; }
	@JsonIgnore
	public ActorRef<GatewayActor.Message> getActor() { return actor; }
}
