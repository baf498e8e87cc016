package com.drarotro.easycapture.core.actors.context.gateway.response;

import org.apache.pekko.NotUsed;
import org.apache.pekko.stream.javadsl.Flow;

/** Reply to GatewayCreateActorCommand: the flow of the gateway's WebSocket text frames. */
public class GatewayActorCreatedResponse {

	private final Flow<String, String, NotUsed> flow;

	public GatewayActorCreatedResponse(Flow<String, String, NotUsed> flow) {
		this.flow = flow;
	}

	public Flow<String, String, NotUsed> getFlow() {
		return flow;
	}
}
