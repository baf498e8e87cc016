// Stand-in for a gateway (remote client program of the capture server): it opens the gateway WebSocket with an API key
// and answers the server's requests (JSON objects carrying a "requestId"): "ping" gets "pong", others an "unsupported" error.
package stubs.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Gathers text parts in one buffer until the last part arrives, then parses them as one request
 * and sends back answer() with the same requestId; a frame that fails is only logged and dropped,
 * and closed() settles when the socket closes or fails.
 */
public class GatewayClientStandIn implements WebSocket.Listener {

	public static final String VERSION = "1.0.0";

	protected final ObjectMapper mapper = new ObjectMapper();
	private final StringBuilder frame = new StringBuilder();
	private final CompletableFuture<Void> closed = new CompletableFuture<>();
	private WebSocket webSocket;

	public CompletableFuture<WebSocket> connect(String serverUrl, String apiKey, String id, String name) {
		String url = serverUrl.replaceFirst("^http", "ws") + "/ws/gateway/socket/" + URLEncoder.encode(id, StandardCharsets.UTF_8)
				+ "?api_key=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8) + "&version=" + VERSION
				+ "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
		return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), this).thenApply(ws -> webSocket = ws);
	}

	public CompletableFuture<Void> closed() {
		return closed;
	}

	public void close() {
		webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
	}

	/** The answer to one request (without its requestId); subclasses add request types. */
	protected ObjectNode answer(JsonNode request) {
		ObjectNode answer = mapper.createObjectNode();
		if ("ping".equals(request.path("type").asText()))
			answer.put("type", "pong");
		else
			answer.put("error", "unsupported");
		return answer;
	}

	@Override
	public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
		frame.append(data);
		if (last) {
			try {
				JsonNode request = mapper.readTree(frame.toString());
				ObjectNode answer = answer(request);
				answer.set("requestId", request.get("requestId"));
				ws.sendText(answer.toString(), true);
			} catch (Exception e) {
				System.err.println("Gateway stand-in: bad frame " + frame);
			}
			frame.setLength(0);
		}
		ws.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
		closed.complete(null);
		return null;
	}

	@Override
	public void onError(WebSocket ws, Throwable error) {
		closed.completeExceptionally(error);
	}
}
