// Stand-in for the DMS server (document management system) that the DMS service of the capture server talks to over
// HTTP: it keeps in memory document types with their metadata definitions, a folder tree, typed documents with
// metadata values and files, users, comments, workflows with tasks, and value lists.
// Start: see README.md (mvn -B -q compile exec:java@dms; argument: the port, default 9180). Account: admin / admin.
package stubs.dms;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DMSServer {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;
	private final AtomicLong ids = new AtomicLong(100);
	private final Map<String, ObjectNode> types = new LinkedHashMap<>();
	private final Map<String, ObjectNode> items = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Map<String, ObjectNode> users = new LinkedHashMap<>();
	private final Map<String, ObjectNode> comments = new LinkedHashMap<>();
	private final Map<String, ObjectNode> tasks = new LinkedHashMap<>();
	private final Map<String, ObjectNode> lists = new LinkedHashMap<>();
	private final ObjectNode workflow = o().put("id", "approval").put("name", "Invoice approval");

	public DMSServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", this::handle);
		Map<String, Map<String, ObjectNode>> seed = JSON.readValue("""
				{"types": {"invoice": {"id": "invoice", "nameType": "Invoice", "metadatas": [
				  {"id": "number", "label": "Invoice number", "dataType": "STRING", "required": true},
				  {"id": "supplier", "label": "Supplier", "dataType": "LIST", "listID": "suppliers"},
				  {"id": "amount", "label": "Total amount", "dataType": "NUMBER"}]},
				 "contract": {"id": "contract", "nameType": "Contract", "metadatas": [{"id": "reference", "label": "Reference", "dataType": "STRING", "required": true}]}},
				 "users": {"u1": {"idDMSUser": "u1", "fullName": "Alice Martin", "login": "alice"}, "u2": {"idDMSUser": "u2", "fullName": "Bob Durand", "login": "bob"}},
				 "tasks": {"t1": {"id": "t1", "step": "Check", "status": "OPEN"}, "t2": {"id": "t2", "step": "Approve", "status": "OPEN"}},
				 "lists": {"suppliers": {"id": "suppliers", "name": "Suppliers", "values": ["ACME"]},
				  "departments": {"id": "departments", "name": "Departments", "values": ["Sales", "Finance"]}}}""", new TypeReference<>() {
		});
		types.putAll(seed.get("types"));
		users.putAll(seed.get("users"));
		tasks.putAll(seed.get("tasks"));
		lists.putAll(seed.get("lists"));
		workflow.putArray("steps").add("Check").add("Approve");
		put("root", "folder", null, "Repository");
		put("inbox", "folder", "root", "Inbox");
	}

	public static void main(String[] args) throws IOException {
		DMSServer dms = new DMSServer(args.length > 0 ? Integer.parseInt(args[0]) : 9180);
		dms.start();
		System.out.println("DMS stand-in on http://127.0.0.1:" + dms.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// Puts a document into a folder (as a DMS user would), returns its id.
	public synchronized String putDocument(String folderID, String name, byte[] content) {
		String id = item("document", folderID, name).put("idType", "invoice").get("idDMS").asText();
		items.get(id).putObject("metadata");
		files.put(id, content);
		return id;
	}

	private ObjectNode item(String kind, String parentID, String name) {
		return put(String.valueOf(ids.incrementAndGet()), kind, parentID, name);
	}

	private ObjectNode put(String id, String kind, String parentID, String name) {
		ObjectNode item = o().put("kind", kind).put("idDMS", id).put("name", name).put("parentID", parentID);
		items.put(id, item);
		return item;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			if (!("Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, null);
				return;
			}
			byte[] raw = ex.getRequestBody().readAllBytes();
			route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().substring(5).split("/"), raw.length == 0 ? o() : JSON.readTree(raw));
		} catch (Exception e) {
			reply(ex, 400, o().put("error", String.valueOf(e.getMessage())));
		}
	}

	private void route(HttpExchange ex, String m, String[] p, JsonNode body) throws IOException {
		String actor = ex.getRequestHeaders().getFirst("X-DMS-User");
		String r = m + " " + p[0] + (p.length > 1 ? "/" + (p.length > 2 ? "*/" + p[2] : "*") : "");
		String id = p.length > 1 ? p[1] : null;
		String name = body.path("name").asText();
		ObjectNode c = comments.get(String.valueOf(id));
		switch (r) {
			case "GET ping" -> reply(ex, 200, o());
			case "GET types" -> reply(ex, 200, JSON.valueToTree(types.values()));
			case "GET types/*" -> found(ex, types.get(id));
			case "GET folders/*" -> found(ex, items.get(id));
			case "GET folders/*/children" -> {
				boolean withDocs = !String.valueOf(ex.getRequestURI().getQuery()).contains("documents=false");
				reply(ex, 200, JSON.valueToTree(items.values().stream()
						.filter(i -> id.equals(i.path("parentID").asText()) && (withDocs || "folder".equals(i.get("kind").asText()))).toList()));
			}
			case "POST folders" -> {
				boolean ok = isFolder(body.path("parentID").asText()) && !name.isBlank();
				reply(ex, ok ? 201 : 400, ok ? item("folder", body.get("parentID").asText(), name) : null);
			}
			case "PUT items/*" -> found(ex, items.containsKey(id) ? items.get(id).put("name", name) : null);
			case "POST documents" -> createDocument(ex, body);
			case "GET documents/*/content" -> send(ex, files.containsKey(id) ? 200 : 404, files.getOrDefault(id, new byte[0]));
			case "DELETE documents/*" -> {
				items.remove(id);
				reply(ex, files.remove(id) != null ? 204 : 404, null);
			}
			case "GET users" -> reply(ex, 200, JSON.valueToTree(users.values()));
			case "GET documents/*/comments" -> reply(ex, 200,
					JSON.valueToTree(comments.values().stream().filter(i -> id.equals(i.get("idDocument").asText())).toList()));
			case "POST documents/*/comments" -> {
				if (!files.containsKey(id) || !users.containsKey(actor)) {
					reply(ex, users.containsKey(actor) ? 404 : 403, null);
				} else {
					c = o().put("id", ids.incrementAndGet()).put("idDocument", id).put("text", body.path("text").asText()).put("authorID", actor)
							.put("author", users.get(actor).get("fullName").asText()).put("date", System.currentTimeMillis()).put("idTask", body.path("idTask").asText(null));
					comments.put(c.get("id").asText(), c);
					reply(ex, 201, c);
				}
			}
			case "PUT comments/*", "DELETE comments/*" -> {
				// Only its author may change or delete a comment
				if (c == null || !c.get("authorID").asText().equals(actor)) {
					reply(ex, c == null ? 404 : 403, null);
				} else if (m.equals("PUT")) {
					reply(ex, 200, c.put("text", body.path("text").asText()));
				} else {
					comments.remove(id);
					reply(ex, 204, null);
				}
			}
			case "GET workflows" -> reply(ex, 200, JSON.createArrayNode().add(workflow.deepCopy().set("tasks", JSON.valueToTree(tasks.values()))));
			case "POST tasks/*" -> {
				ObjectNode t = tasks.get(id);
				if (t == null || !"OPEN".equals(t.get("status").asText())) {
					reply(ex, t == null ? 404 : 409, t);
				} else {
					reply(ex, 200, t.put("status", body.path("approved").asBoolean() ? "APPROVED" : "REJECTED").put("comment", body.path("comment").asText(null)));
				}
			}
			case "GET lists" -> reply(ex, 200, JSON.valueToTree(lists.values()));
			case "PUT lists/*" -> found(ex, lists.containsKey(id) ? lists.get(id).set("values", body.get("values")) : null);
			default -> reply(ex, 404, o().put("error", "No route " + r));
		}
	}

	private void createDocument(HttpExchange ex, JsonNode body) throws IOException {
		ObjectNode type = types.get(body.path("idType").asText());
		String folder = body.path("parentID").asText("root");
		if (type == null || !isFolder(folder) || !body.path("content").isTextual()) {
			reply(ex, 400, null);
			return;
		}
		ObjectNode doc = item("document", folder, body.path("name").asText("document.pdf")).put("idType", type.get("id").asText());
		doc.set("metadata", body.path("metadata").isObject() ? body.get("metadata") : o());
		files.put(doc.get("idDMS").asText(), Base64.getDecoder().decode(body.get("content").asText()));
		reply(ex, 201, doc);
	}

	private static ObjectNode o() {
		return JSON.createObjectNode();
	}

	private boolean isFolder(String id) {
		return items.containsKey(id) && "folder".equals(items.get(id).get("kind").asText());
	}

	private static void found(HttpExchange ex, JsonNode body) throws IOException {
		reply(ex, body == null ? 404 : 200, body);
	}

	private static void reply(HttpExchange ex, int status, JsonNode body) throws IOException {
		send(ex, status, body == null ? new byte[0] : JSON.writeValueAsBytes(body));
	}

	private static void send(HttpExchange ex, int status, byte[] out) throws IOException {
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
