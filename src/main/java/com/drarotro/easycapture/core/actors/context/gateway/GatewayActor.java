/*
 * Bridges a gateway's WebSocket to request and answer calls. open pre-materializes a bounded queue
 * for outgoing frames, spawns the actor and registers the gateway. It returns a flow whose
 * incoming frames become Received messages and whose end sends Closed. The actor tags each Send
 * with a fresh request id and keeps its future in pending until a frame with that id completes it.
 * On Closed it fails what is left, ends the queue, leaves the registry and stops.
 */
package com.drarotro.easycapture.core.actors.context.gateway;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.model.general.OBVersion;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pekko.NotUsed;
import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.Behavior;
import org.apache.pekko.actor.typed.javadsl.Behaviors;
import org.apache.pekko.japi.Pair;
import org.apache.pekko.stream.Materializer;
import org.apache.pekko.stream.OverflowStrategy;
import org.apache.pekko.stream.javadsl.Flow;
import org.apache.pekko.stream.javadsl.Keep;
import org.apache.pekko.stream.javadsl.Sink;
import org.apache.pekko.stream.javadsl.Source;
import org.apache.pekko.stream.javadsl.SourceQueueWithComplete;

import play.libs.Json;

/**
 * Actor of one gateway connection. Frames are JSON objects; the gateway's answer carries back the request's "requestId".
 * When the socket closes, pending requests fail and the gateway leaves the registry.
 */
public final class GatewayActor {

	public interface Message {
	}

	record Send(ObjectNode message, CompletableFuture<JsonNode> answer) implements Message {
	}

	record Received(String text) implements Message {
	}

	enum Closed implements Message {
		INSTANCE
	}

	private GatewayActor() {
	}

	public static Flow<String, String, NotUsed> open(CaptureRuntime runtime, HostContext hostContext, String senderID, String name, OBVersion version) {
		// Up to 256 frames wait for the socket; when the queue is full, dropHead discards the
		// oldest frame, whose request then ends only by timeout or close.
		Pair<SourceQueueWithComplete<String>, Source<String, NotUsed>> out = Source.<String>queue(256, OverflowStrategy.dropHead())
				.preMaterialize(Materializer.matFromSystem(runtime.context().getSystem()));
		ActorRef<Message> actor = runtime.context().spawnAnonymous(create(hostContext, senderID, out.first()));
		GatewayRegistry.of(hostContext).register(new Gateway(senderID, name, version, actor));
		// Coupled, so ending either side ends the other; Keep.left keeps the sink's completion,
		// which fires when the incoming side finishes or fails.
		return Flow.fromSinkAndSourceCoupledMat(Sink.<String>foreach(text -> actor.tell(new Received(text))), out.second(), Keep.left())
				.mapMaterializedValue(done -> {
					// Closed can arrive twice, from here and from a replacing registration; the
					// second reaches a stopped actor and is dropped.
					done.whenComplete((d, e) -> actor.tell(Closed.INSTANCE));
					return NotUsed.getInstance();
				});
	}

	static Behavior<Message> create(HostContext hostContext, String senderID, SourceQueueWithComplete<String> out) {
		OBLogger logger = new OBLogger(GatewayActor.class, hostContext);
		// Futures complete on other threads, and their callbacks remove entries, so the map must
		// be concurrent.
		Map<String, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
		return Behaviors.setup(ctx -> Behaviors.receive(Message.class)
				.onMessage(Send.class, s -> {
					String requestID = UUID.randomUUID().toString();
					s.message().put("requestId", requestID);
					pending.put(requestID, s.answer());
					// Any completion, including the timeout set by GatewayRegistry.request,
					// removes the entry, so a late answer finds nothing.
					s.answer().whenComplete((a, e) -> pending.remove(requestID));
					out.offer(s.message().toString());
					return Behaviors.same();
				})
				.onMessage(Received.class, r -> {
					try {
						JsonNode json = Json.parse(r.text());
						CompletableFuture<JsonNode> answer = pending.remove(json.path("requestId").asText());
						if (answer != null)
							answer.complete(json);
					} catch (RuntimeException e) {
						logger.warn("Gateway {} sent a frame that is not JSON", senderID);
					}
					return Behaviors.same();
				})
				.onMessage(Closed.class, c -> {
					logger.info("Gateway {} disconnected", senderID);
					pending.values().forEach(a -> a.completeExceptionally(new IllegalStateException("Gateway disconnected: " + senderID)));
					out.complete();
					// Removal goes by actor reference, so a newer gateway registered under the
					// same id stays.
					GatewayRegistry.of(hostContext).unregister(ctx.getSelf());
					return Behaviors.stopped();
				})
				.build());
	}
}
