/*
 * Drives the DMS configuration, type, folder, document, comment, user, workflow and list
 * endpoints, and the output connector endpoints, over HTTP against a DMSServer that this class
 * starts before all tests and stops after them. The fixtures log in once, start the server and
 * save one config with the right password. Every test reaches the server through that config's url
 * and shares its id. Requests go through as, which adds a bearer header and an optional JSON body,
 * and through call, which uses the admin token. Tests also put documents into the server's folders
 * and save beans and users straight through the DAOs.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Result;

import stubs.dms.DMSServer;

/** WSDMS and WSOutputConnectors through HTTP, against the DMS stand-in. */
public class DMSTest extends ApplicationTest {

	/**
	 * Started in fixtures. Its port goes into every config url, and putDocument returns the id the
	 * server gives a document placed in one of its folders.
	 */
	private DMSServer dms;
	private String token;
	private DocumentBeanDao beans;
	/**
	 * Id of the config saved in fixtures with the right password; most tests bind to it and none
	 * of them deletes it.
	 */
	private String configID;

	@BeforeAll
	void fixtures() throws Exception {
		dms = new DMSServer(0);
		dms.start();
		token = loginToken();
		beans = app.injector().instanceOf(DocumentBeanDaoFactory.class).create(hostContext());
		configID = saveConfig(config("admin"));
	}

	@AfterAll
	void stopDMS() {
		dms.stop();
	}

	/**
	 * Attaches the JSON body only when it is not null, so GET and DELETE calls pass null.
	 */
	private Result as(String bearer, String method, String uri, JsonNode body) {
		var r = request(method, uri).header("Authorization", "Bearer " + bearer);
		return route(body == null ? r : r.bodyJson(body));
	}

	private Result call(String method, String uri, JsonNode body) {
		return as(token, method, uri, body);
	}

	/**
	 * Sends no Authorization header, unlike call.
	 */
	private JsonNode get(String uri) {
		return json(route(request("GET", uri)));
	}

	/**
	 * Only the password varies, so the connection check can be made to fail with a wrong one. The
	 * ObjectNode is returned so callers can add fields such as inputFolderID.
	 */
	private ObjectNode config(String password) {
		return Json.newObject().put("url", "http://127.0.0.1:" + dms.getPort()).put("login", "admin").put("password", password);
	}

	/**
	 * Each call stores a new config and returns its id; if the status is not 200, the response
	 * body becomes the assertion message.
	 */
	private String saveConfig(JsonNode cfg) {
		Result r = call("POST", "/ws/dms/dmsConfig", cfg);
		assertEquals(200, r.status(), body(r));
		return json(r).get("id").asText();
	}

	private static byte[] pdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	@Test
	void configs() {
		// Without a token the list is refused with 401; with one, the password field is present
		// but null.
		assertEquals(401, route(request("GET", "/ws/dms/dmsConfig/list")).status());
		assertTrue(json(call("GET", "/ws/dms/dmsConfig/list", null)).get(0).get("password").isNull());
		assertEquals("Connexion OK", body(call("PUT", "/ws/dms/connexion/check", Json.newObject().set("dmsConfig", config("admin")))));
		Result failed = call("PUT", "/ws/dms/connexion/check", Json.newObject().set("dmsConfig", config("wrong")));
		assertEquals(500, failed.status());
		assertEquals("Connexion Failed", body(failed));
		String other = saveConfig(config("admin"));
		assertEquals(200, call("DELETE", "/ws/dms/dmsConfig/" + other, null).status());
		// The second delete of the same id answers 500 because the config is already gone.
		assertEquals(500, call("DELETE", "/ws/dms/dmsConfig/" + other, null).status());
	}

	@Test
	void typesAndMapping() {
		// The server offers two types, and the invoice type carries three metadatas; an unknown
		// type id answers with the message asserted.
		assertEquals(2, get("/ws/dms/type/list/" + configID).size());
		JsonNode invoice = get("/ws/dms/type/" + configID + "/invoice");
		assertEquals(3, invoice.get("metadatas").size());
		assertEquals("Can't find metadatas for id: nope", body(route(request("GET", "/ws/dms/type/" + configID + "/nope"))));

		ObjectNode create = Json.newObject().put("dmsConfigID", configID);
		create.putArray("DMSTypes").add(invoice);
		// Capturing a type creates a DMSConnector bound to it; the last entry of the connector
		// list is taken as that new connector.
		assertEquals(200, call("POST", "/ws/dms/type/capture", create).status());
		JsonNode connectors = json(call("GET", "/ws/outputConnector/list", null));
		JsonNode connector = connectors.get(connectors.size() - 1);
		assertEquals("DMSConnector", connector.get("type").asText());
		assertEquals("invoice", connector.get("dmsTypeBind").get("idDMSType").asText());
		String docType = connector.get("documentTypeID").asText();

		ObjectNode mapping = Json.newObject().put("DocTypeID", docType).put("DMSConfigID", configID);
		mapping.set("DMSType", invoice);
		JsonNode bind = json(route(request("POST", "/ws/dms/type/mapping").bodyJson(mapping)));
		assertEquals("Invoice number", bind.get("binds").get("number").asText(), bind.toString());
		assertTrue(json(call("POST", "/ws/dms/type/variable/list", Json.newObject().put("documentTypeID", docType))).size() >= 2);
	}

	@Test
	void outputConnectors() {
		ObjectNode c = Json.newObject().put("type", "DMSConnector").put("name", "To DMS").put("dmsConfigID", configID);
		String id = json(call("POST", "/ws/outputConnector", c)).get("id").asText();
		assertTrue(json(call("GET", "/ws/outputConnector/list", null)).toString().contains(id));
		assertEquals(200, call("DELETE", "/ws/outputConnector/" + id, null).status());
		assertEquals(500, call("DELETE", "/ws/outputConnector/" + id, null).status());
		// put changes c itself, so this request reuses the same body with only dmsConfigID
		// replaced; with that id, the route call throws instead of answering.
		assertThrows(RuntimeException.class, () -> call("POST", "/ws/outputConnector", c.put("dmsConfigID", "000000000000000000000000")));
		assertTrue(json(call("GET", "/ws/outputConnector/mustache/variable/list", null)).size() > 0);
		assertEquals(200, call("GET", "/ws/outputConnector/variable/list/000000000000000000000000", null).status());
	}

	@Test
	void folders() {
		assertTrue(json(call("GET", "/ws/dms/folder?dmsConfigID=" + configID, null)).toString().contains("Inbox"));
		// A DMSFolder with a DMSParentFolder is created under that parent, and the answer carries
		// its idDMS.
		ObjectNode create = Json.newObject();
		create.putObject("DMSFolder").put("name", "Archive");
		create.putObject("DMSParentFolder").put("idDMS", "root").put("dmsConfigID", configID);
		String id = json(call("POST", "/ws/dms/folder", create)).get("idDMS").asText();
		// The same endpoint, given a DMSFolder that carries idDMS and no parent, renames it.
		ObjectNode rename = Json.newObject();
		rename.putObject("DMSFolder").put("idDMS", id).put("name", "Archives").put("dmsConfigID", configID);
		assertEquals("Archives", json(call("POST", "/ws/dms/folder", rename)).get("name").asText());
	}

	@Test
	void sendByHand() throws Exception {
		DocumentBean bean = new DocumentBean();
		bean.setFileId(app.injector().instanceOf(DocumentFileDaoFactory.class).create(hostContext())
				.save(new ByteArrayInputStream("%PDF-1.4".getBytes()), "sent.pdf", "application/pdf", null));
		beans.save(bean);
		ObjectNode send = Json.newObject().put("idDMS", configID).put("idDMSType", "invoice").put("idDocument", bean.getIdString());
		send.putArray("values").addObject().put("idMetadata", "number").put("value", "F-1");
		assertEquals("OK", body(call("POST", "/ws/dms/document/manual", send)));
		// Once the document is sent, the local bean is removed; the test waits for getById to
		// return null rather than asserting at once.
		await(() -> beans.getById(bean.getIdString()) == null);
		// Its DMS history outlives the local document
		String idDMS = json(call("GET", "/ws/dms/folder?dmsConfigID=" + configID + "&idDMSFolder=root", null)).findParents("name").stream()
				.filter(i -> i.get("name").asText().equals("sent.pdf")).findFirst().get().get("idDMS").asText();
		ObjectNode history = Json.newObject();
		history.putArray("IDDMS").add(idDMS);
		// The history is keyed by DMS id and is polled until at least one entry exists.
		await(() -> json(call("POST", "/ws/log/dms/list", history)).get(idDMS).size() > 0);
	}

	@Test
	void pageImageFromTheDMS() throws Exception {
		DocumentBean bean = new DocumentBean();
		bean.setNbPage(1);
		// The fileId is a new id with no stored file behind it, while dmsIds maps the config to
		// the document just put in the server, so page 0 is served from that copy as a JPEG.
		bean.setFileId(new ObjectId().toHexString());
		bean.getDocumentOutputs().getDmsIds().put(configID, dms.putDocument("root", "p.pdf", pdf()));
		beans.save(bean);
		Result preview = route(request("GET", "/ws/document/preview/" + bean.getIdString() + "/0"));
		assertEquals(200, preview.status());
		assertEquals("image/jpeg", preview.contentType().orElse(null));
	}

	@Test
	void absorption() throws Exception {
		// Saving the config starts the DMS input, whose first poll finds the folder empty
		String input = saveConfig(config("admin").put("inputFolderID", "inbox").put("inputBuyerID", "b1"));
		Thread.sleep(1000);
		dms.putDocument("inbox", "a.pdf", pdf());
		dms.putDocument("inbox", "b.pdf", pdf());
		// The endpoint answers with a bare count. Documents from the inbox go to the config's
		// inputBuyerID, so b1 counts both and b2 none.
		assertEquals("0", body(call("GET", "/ws/dms/document/list/b2", null)));
		assertEquals("2", body(call("GET", "/ws/dms/document/list/b1", null)));
		// Absorbed documents leave the server's inbox, so the test waits until the listing through
		// the new config is empty.
		await(() -> json(call("GET", "/ws/dms/folder?dmsConfigID=" + input + "&idDMSFolder=inbox", null)).size() == 0);
	}

	@Test
	void usersNotYetImported() {
		String other = saveConfig(config("admin"));
		JsonNode users = get("/ws/dms/user/list/" + other);
		assertEquals(2, users.size());
		// Posting the first listed user imports it; its entry already carries the id of the config
		// it came from.
		assertEquals(200, call("POST", "/ws/user", Json.newObject().set("user", users.get(0))).status());
		assertEquals(other, users.get(0).get("idDMSConfig").asText());
		// After a local DMSUser holding one full name is saved under this config, the first entry
		// listed has a different full name.
		dmsUser(null, "Alice Martin", other);
		assertEquals("Bob Durand", get("/ws/dms/user/list/" + other).get(0).get("fullName").asText());
	}

	private DMSUser dmsUser(String id, String fullName, String dmsConfigID) {
		DMSUser user = new DMSUser();
		user.setLogin(id);
		user.setIdDMSUser(id);
		user.setFullName(fullName);
		user.setIdDMSConfig(dmsConfigID);
		app.injector().instanceOf(UserDAOFactory.class).create(hostContext()).save(user);
		return user;
	}

	/**
	 * Saves a DMSUser with no full name under configID. It then binds the key dms-id to that user
	 * in the authentication context for one hour, and that key is sent as a bearer token.
	 */
	private String dmsUserToken(String id) {
		hostContext().getAuthenticationContext().increaseNbClient("dms-" + id, dmsUser(id, null, configID), Duration.ofHours(1));
		return "dms-" + id;
	}

	@Test
	void comments() {
		String alice = dmsUserToken("u1");
		String bob = dmsUserToken("u2");
		DocumentBean bean = beans.save(new DocumentBean());
		ObjectNode add = Json.newObject().put("idDocument", bean.getIdString()).put("dmsConfigID", configID);
		// comment is the node inside add, so each later put on it changes the body of every
		// following request.
		ObjectNode comment = add.putObject("dmsComment").put("text", "waiting");
		// Not in the DMS yet: kept with the document
		assertEquals(200, as(alice, "POST", "/ws/dms/comment", add).status());
		String uri = "/ws/dms/comment/list/" + bean.getIdString() + "/" + configID;
		assertEquals("waiting", json(as(alice, "GET", uri, null)).get(0).get("text").asText());

		// Re-read so that the next save starts from the stored copy, which holds the first
		// comment. dmsIds then maps the config to a one-byte document in the server.
		DocumentBean stored = beans.getById(bean.getIdString());
		stored.getDocumentOutputs().getDmsIds().put(configID, dms.putDocument("root", "c.pdf", new byte[1]));
		beans.save(stored);
		comment.put("text", "posted");
		assertEquals(200, as(alice, "POST", "/ws/dms/comment", add).status());
		JsonNode comments = json(as(alice, "GET", uri, null));
		// The local comment and the DMS comment are both listed, the posted one first. Its author
		// is the full name the server holds, since the local user has none.
		assertEquals(2, comments.size());
		JsonNode posted = comments.get(0);
		assertEquals("Alice Martin", posted.get("author").asText());
		// Adding the id turns the next post into an edit. Only the comment's author may edit it;
		// the other user gets 500, and deletion follows the same rule.
		comment.put("id", posted.get("id").asLong()).put("text", "edited");
		assertEquals(500, as(bob, "POST", "/ws/dms/comment", add).status());
		assertEquals(200, as(alice, "POST", "/ws/dms/comment", add).status());
		ObjectNode delete = Json.newObject().put("dmsConfigID", configID);
		delete.putArray("ids").add(posted.get("id").asText());
		assertEquals(500, as(bob, "DELETE", "/ws/dms/comment", delete).status());
		assertEquals(200, as(alice, "DELETE", "/ws/dms/comment", delete).status());
	}

	@Test
	void workflowsAndTasks() {
		assertEquals(2, json(call("GET", "/ws/dms/workflow/list", null)).get(0).get("tasks").size());
		ObjectNode v = Json.newObject();
		v.putObject("dmsTaskValidation").put("idTask", "t1").put("dmsConfigID", configID).put("approved", true);
		// The first validation of task t1 approves it; sending the same validation again answers
		// with the message below.
		assertEquals("APPROVED", json(call("POST", "/ws/dms/task", v)).get("status").asText());
		assertEquals("Cannot handle task validation", body(call("POST", "/ws/dms/task", v)));
	}

	@Test
	void listSynchronization() {
		assertTrue(json(call("GET", "/ws/dms/list/captureItems", null)).toString().contains("DOCUMENT_TYPES"));
		// The departments list is mapped to BUYERS with old values deleted; afterwards the
		// config's first list holds the single asserted value and the second holds none.
		ObjectNode sync = Json.newObject().put("dmsConfigID", configID).put("deleteOldValues", true);
		sync.putArray("listMappingItems").addObject().put("idList", "departments").put("captureItem", "BUYERS");
		assertEquals(200, call("PUT", "/ws/dms/list/synchronize", sync).status());
		JsonNode lists = json(call("GET", "/ws/dms/list/" + configID, null));
		assertEquals("[\"ACME\"]", lists.get(0).get("values").toString());
		assertEquals(0, lists.get(1).get("values").size());
		// getState creates the flag as false when absent; while it is true, the synchronize route
		// call throws, and the flag is reset for later tests.
		AtomicBoolean running = hostContext().getState("dms.list.sync", AtomicBoolean::new);
		running.set(true);
		assertThrows(RuntimeException.class, () -> call("PUT", "/ws/dms/list/synchronize", sync));
		running.set(false);
	}
}
