/*
 * Tests the user, group, API key, session, settings, progression, licence and gateway endpoints
 * over HTTP on the application that ApplicationTest builds. builder swaps the licence-server
 * client for a lambda that grants only keys in the granted set, so tests turn activation on or off
 * by changing that set. A fresh bearer token is taken before each test, and helpers attach it or
 * Basic credentials and build JSON bodies. Tests share host-context state such as licences,
 * switches and sessions. Some tests end sessions or rebuild the host context, which is why the
 * token is renewed each time. The order uses @Order, set only on the gateway test, which runs
 * last.
 */
package tests;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.drarotro.easycapture.core.actors.context.gateway.GatewayRegistry;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.services.license.ILicenceServerClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import play.inject.Bindings;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import stubs.gateway.GatewayClientStandIn;

/** Platform jobs through HTTP. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PlatformTest extends ApplicationTest {

	/**
	 * Renewed before each test because some tests log out or kill the host context, which makes
	 * the old token answer 403.
	 */
	private String token;

	/** The keys that this test's own licence-server client grants. */
	private final Set<String> granted = ConcurrentHashMap.newKeySet();

	@Override
	protected GuiceApplicationBuilder builder() {
		// A granted key returns a LicenceInfo whose 5 is later read back as the maximum client
		// count; any other key returns null, which the activation test expects to give 406.
		return super.builder().overrides(Bindings.bind(ILicenceServerClient.class).toInstance((key, machineID) ->
				granted.contains(key) ? new LicenceInfo(key, 5, 50, false, System.currentTimeMillis(), -1) : null));
	}

	@BeforeEach
	void login() {
		token = loginToken();
	}

	private Result callAs(String bearer, String method, String uri, JsonNode... body) {
		var request = request(method, uri).header("Authorization", "Bearer " + bearer);
		// The varargs body is optional and only its first element is sent.
		return route(body.length == 0 ? request : request.bodyJson(body[0]));
	}

	private Result call(String method, String uri, JsonNode... body) {
		return callAs(token, method, uri, body);
	}

	private Result get(String uri) {
		return call("GET", uri);
	}

	private Http.RequestBuilder basicRequest(String method, String uri, String login, String password) {
		return request(method, uri).header("Authorization", basic(login, password));
	}

	private String anon(String uri) {
		return body(route(request("GET", uri)));
	}

	/**
	 * Looks the session up in the authentication context by token, so the tests can address a
	 * session without an endpoint that exposes it.
	 */
	private String sessionOf(String bearer) {
		return hostContext().getAuthenticationContext().getUserAlreadyConnected(bearer).getSessionID();
	}

	private Result basicLogin(String login, String password) {
		return route(basicRequest("GET", "/ws/user/tokenAuthentication", login, password));
	}

	/**
	 * Takes alternating keys and values: obj("a", 1, "b", node) gives {"a":1,"b":node}, keeping
	 * JsonNode values as they are and converting others with Json.toJson. An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ObjectNode obj(Object... kv) {
		var node = Json.newObject();
		for (int i = 0; i < kv.length; i += 2)
			node.set((String) kv[i], kv[i + 1] instanceof JsonNode j ? j : Json.toJson(kv[i + 1]));
		return node;
	}

	private String createUser(String login, String password) {
		var result = call("POST", "/ws/user", obj("user", obj("type", "CaptureUser", "login", login, "password", password)));
		assertEquals(200, result.status());
		return json(result).get("id").asText();
	}

	@Test
	void loginNeedsLicenceThenTokenWorksUntilLogout() {
		// With licences cleared, correct credentials are refused with 403 NO_LICENCE, while a
		// wrong password still gets 401.
		hostContext().getAuthenticationContext().setLicencesInfo(null);
		Result refused = basicLogin("admin", "admin");
		assertEquals(403, refused.status());
		assertEquals("NO_LICENCE", json(refused).get("error").asText());
		assertEquals(401, basicLogin("admin", "wrong").status());

		// The token taken before licences were cleared still reads the profile, which must not
		// contain the password.
		var me = json(get("/ws/user"));
		assertEquals("admin", me.get("login").asText());
		assertFalse(me.has("password"));
		assertTrue(me.get("pageRights").toString().contains("MANAGE_SESSION"));
		assertEquals(401, route(request("GET", "/ws/user")).status());
		assertEquals("OK", body(call("DELETE", "/ws/general/unRegisterClient")));
		// A token whose session was unregistered is answered 403 INVALID_SESSION, unlike the 401
		// given when no credentials are sent.
		Result stale = get("/ws/user");
		assertEquals(403, stale.status());
		assertEquals("INVALID_SESSION", body(stale));
	}

	@Test
	void firstLoginOfFreshDatabaseCreatesAdministrator() {
		// With no users and no licence, the first Basic login is refused with 403 but its body
		// shows a new administrator; a second, different login is then unknown and gets 401.
		hostContext().getDatabase().getCollection("users").deleteMany(new Document());
		hostContext().getAuthenticationContext().setLicencesInfo(null);
		Result first = basicLogin("first", "secret");
		assertEquals(403, first.status());
		assertTrue(json(first).get("user").get("administrator").asBoolean());
		assertEquals(401, basicLogin("other", "secret").status());
	}

	@Test
	void usersAreCreatedListedEditedAndDeleted() {
		String id = createUser("bob", "bobpw");
		assertTrue(body(get("/ws/user/list")).contains("\"bob\""));
		assertEquals("bob", json(get("/ws/user/" + id)).get("login").asText());
		assertEquals("[\"CaptureUser\",\"DMSUser\"]", body(get("/ws/user/type/list")));

		// The edit omits the password, and the later Basic login with the original password checks
		// that it was kept.
		var edit = obj("type", "CaptureUser", "id", id, "login", "bob", "fullName", "Bob");
		edit.putArray("pageRights").add("USERS");
		assertEquals(200, call("POST", "/ws/user", obj("user", edit)).status());
		assertEquals(200, basicLogin("bob", "bobpw").status(), "an edit without password keeps it");

		assertEquals("OK", body(call("DELETE", "/ws/user/" + id)));
		assertEquals(404, get("/ws/user/" + id).status());
		// The stored admin password is expected to carry the pbkdf2$ prefix rather than the plain
		// value.
		assertTrue(hostContext().getDatabase().getCollection("users").find(new Document("login", "admin")).first().getString("password").startsWith("pbkdf2$"));

		var dms = obj("user", obj("type", "DMSUser", "login", "dana", "idDMSUser", "7", "idDMSConfig", "cfg"));
		// Posting the same DMS user twice is expected to return the same id, not a second user.
		assertEquals(json(call("POST", "/ws/user", dms)).get("id").asText(), json(call("POST", "/ws/user", dms)).get("id").asText());
	}

	@Test
	void changePasswordTakesEncryptedBody() throws Exception {
		createUser("carol", "old");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The PEM armour lines are stripped by the regex, and the MIME decoder skips line breaks,
		// leaving the DER bytes that X509EncodedKeySpec reads.
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(anon("/ws/capture/publicKey").replaceAll("-----[A-Z ]+-----", "")))));
		String secret = Base64.getEncoder().encodeToString(cipher.doFinal("{\"newPassword\":\"new\"}".getBytes()));

		// The body is the Base64 RSA ciphertext sent as text, authenticated with the old password.
		var change = basicRequest("PUT", "/ws/user/changePassword", "carol", "old");
		assertEquals(200, route(change.bodyText(secret)).status());
		assertEquals(401, basicLogin("carol", "old").status());
		assertEquals(200, basicLogin("carol", "new").status());
	}

	@Test
	void groupsGiveAndTakeMembershipAndRights() {
		String dave = createUser("dave", "pw");
		// Listing sessions needs MANAGE_SESSION. The same request is sent before and after the new
		// user joins a group that grants it, expecting 401 and then 200.
		var sessions = basicRequest("GET", "/ws/capture/session/list", "dave", "pw");
		assertEquals(401, route(sessions).status());

		var group = obj("name", "admins");
		group.putArray("pageRights").add("MANAGE_SESSION");
		var body = obj("group", group);
		body.putArray("users").add(dave);
		String groupID = body(call("POST", "/ws/user/group", body));
		// Posting a group with an existing name returns that group's id instead of creating
		// another.
		assertEquals(groupID, body(call("POST", "/ws/user/group", body)), "same name gives the existing group");
		assertTrue(body(get("/ws/user/group/list")).contains("admins"));
		assertEquals("admins", json(get("/ws/user/" + dave)).get("groups").get(0).get("name").asText());
		assertEquals(200, route(sessions).status());

		// Setting the id and replacing the users with an empty array updates the group, which
		// drops the membership and the right.
		group.put("id", groupID);
		body.putArray("users");
		call("POST", "/ws/user/group", body);
		assertEquals(0, json(get("/ws/user/" + dave)).get("groups").size());
		assertEquals("OK With OBUser", body(call("DELETE", "/ws/user/group/" + groupID)));
	}

	@Test
	void rightsAndSwitches() {
		assertTrue(body(get("/ws/user/pageRight")).contains("ACCOUNTS_ENTRY"));
		assertTrue(body(get("/ws/user/actionRight")).contains("ADD_THIRPART"));
		// These switches are readable without credentials, and a state of OFF reads back as
		// DEACTIVATE.
		assertEquals("DEACTIVATE", anon("/ws/user/keepConnexion"));
		call("PUT", "/ws/user/keepConnexion", obj("state", "ACTIVATE"));
		assertEquals("ACTIVATE", anon("/ws/user/keepConnexion"));
		call("PUT", "/ws/user/authentication", obj("state", "ACTIVATE"));
		assertEquals("ACTIVATE", anon("/ws/user/authentication"));
		call("PUT", "/ws/user/authentication", obj("state", "OFF"));
		assertEquals("DEACTIVATE", anon("/ws/user/authentication"));
	}

	@Test
	void apiKeysLogInUntilDeletedOrExpired() {
		var key = json(call("POST", "/ws/apikey/robot"));
		// A key created without an expiry reports -1. A repeated name gives 400, and so does an
		// expiry of 1000 ms since the epoch, which lies in the past.
		assertEquals(-1, key.get("expirationDate").asLong());
		assertEquals(400, call("POST", "/ws/apikey/robot").status());
		assertEquals(400, call("POST", "/ws/apikey/old/1000").status());
		long later = System.currentTimeMillis() + 60000;
		assertEquals(later, json(call("POST", "/ws/apikey/soon/" + later)).get("expirationDate").asLong());
		assertTrue(body(get("/ws/apikey/list")).contains("robot"));

		// The key authenticates through the apikey header alone, and deleting it makes the same
		// request 401.
		var withKey = request("GET", "/ws/licence").header("apikey", key.get("key").asText());
		assertEquals(200, route(withKey).status());
		String delete = "/ws/apikey/" + key.get("id").asText();
		assertEquals(200, call("DELETE", delete).status());
		assertEquals(401, route(withKey).status());
	}

	@Test
	void sessionEndsFromAdministration() {
		// A second login opens another session, so the list holds at least two; ending that
		// session by its ID gives 403 for its token while the test's own token still works.
		String other = loginToken();
		assertTrue(json(route(basicRequest("GET", "/ws/capture/session/list", "admin", "admin"))).size() >= 2);
		String sessionID = sessionOf(other);
		var remove = basicRequest("DELETE", "/ws/capture/session", "admin", "admin");
		assertEquals("session terminate", body(route(remove.bodyJson(obj("session", obj("login", "admin", "sessionID", sessionID))))));
		assertEquals(403, callAs(other, "GET", "/ws/user").status());
		assertEquals(200, get("/ws/user").status());
	}

	@Test
	void settingsServerInformationAndAgreement() {
		assertEquals(200, call("PUT", "/ws/general/appInformation", obj("appInformation", obj("defaultDocumentType", "abc"))).status());
		assertEquals("abc", json(get("/ws/general/appInformation")).get("defaultDocumentType").asText());
		// The server information comes from the request host, which the test setup sets to
		// localhost, and is readable without credentials.
		assertEquals("localhost", json(route(request("GET", "/ws/capture/serverInformation"))).get("domain").asText());

		var agreement = obj("type", "TermsOfUseAgreement", "version", "2", "value", true);
		assertEquals(200, call("POST", "/ws/capture/agreement", obj("agreement", agreement)).status());
		assertEquals(1, hostContext().getDatabase().getCollection("agreements").countDocuments(new Document("version", "2")));
	}

	@Test
	void progressionOfSessionIsReadAndReset() {
		String progression = "/ws/capture/progression/Session";
		// With no indicator for the session the endpoint gives 400. After one starts with a total
		// of 4 it reports that total, and a reset for this user brings back the 400.
		assertEquals(400, get(progression).status());
		String sessionID = sessionOf(token);
		hostContext().getProgressionIndicatorFromSpecificID(sessionID, true).start(sessionID, 4, "work");
		assertEquals(4, json(get(progression)).get("total").asInt());
		assertEquals(200, call("PUT", "/ws/capture/progression/reset/Session", obj("forceForAllUser", false)).status());
		assertEquals(400, get(progression).status());
		assertEquals(200, get("/ws/capture/progression/Template").status());
		assertEquals(200, call("PUT", "/ws/capture/progression/reset/ALL_INDICATORS").status());
	}

	@Test
	void licenceAndServerOperation() {
		// The licence reports 1000 documents before activation, and activating a key the client
		// does not grant gives 406.
		assertEquals(1000, json(get("/ws/licence")).get("maxDocuments").asLong());
		assertEquals(406, call("POST", "/ws/licence", obj("activationKey", "KEY-1")).status());
		assertFalse(anon("/ws/licence/machineID").isEmpty());
		// An ObjectId in hex is 24 characters long.
		assertEquals(24, body(get("/ws/capture/objectID")).length());
		assertTrue(anon("/ws/capture/serverStats").contains("localhost"));
		assertTrue(body(get("/ws/capture/maintenanceLogs")).contains("localhost"));
		assertEquals("[]", body(get("/ws/gateway/list")));
		// Killing the host context ends the current sessions, so the test's token then gets 403.
		assertEquals(200, route(basicRequest("PUT", "/ws/capture/hostContext/kill", "admin", "admin")).status());
		assertEquals(403, get("/ws/user").status());
	}

	@Test
	void grantedKeyIsAskedForAgainWhenTheHostContextIsRebuilt() {
		// Once KEY-2 is granted and activated, each rebuild asks the client again: the first keeps
		// the licence with 5 clients, and the second, after the grant is removed, leaves none.
		granted.add("KEY-2");
		assertEquals(200, call("POST", "/ws/licence", obj("activationKey", "KEY-2")).status());
		var kill = basicRequest("PUT", "/ws/capture/hostContext/kill", "admin", "admin");
		assertEquals(200, route(kill).status());
		assertEquals(5, hostContext().getAuthenticationContext().getLicencesInfo().getMaxClients());
		granted.remove("KEY-2");
		assertEquals(200, route(kill).status());
		assertNull(hostContext().getAuthenticationContext().getLicencesInfo());
	}

	/** Runs last: the HTTP server it starts stops the application with it. */
	@Test
	@Order(Integer.MAX_VALUE)
	void gatewayConnectsWithApiKeyAnswersAndLeaves() throws Exception {
		// Creates an API key for the gateway and serves the application over real HTTP on port
		// 19191 for the gateway client.
		var key = json(call("POST", "/ws/apikey/gateway")).get("key").asText();
		var url = "http://localhost:19191";
		var server = Helpers.testServer(19191, app);
		server.start();
		try {
			// A connection with a wrong key must fail; handle turns that failure into true.
			assertTrue(new GatewayClientStandIn().connect(url, "bad-key", "gw0", "x").handle((w, e) -> e != null).get(10, SECONDS));
			var gateway = new GatewayClientStandIn();
			gateway.connect(url, key, "gw1", "Gateway one").get(10, SECONDS);
			var listed = json(get("/ws/gateway/list")).get(0);
			assertEquals("Gateway one", listed.get("name").asText());
			assertEquals(GatewayClientStandIn.VERSION, listed.get("version").asText());
			var registry = GatewayRegistry.of(hostContext());
			// A ping through the registry must come back as pong within the 5-second request
			// timeout.
			var pong = registry.request("gw1", obj("type", "ping"), Duration.ofSeconds(5)).toCompletableFuture().get(10, SECONDS);
			assertEquals("pong", pong.get("type").asText());
			gateway.close();
			gateway.closed().get(10, SECONDS);
			// Deregistration follows the close, so the registry is polled up to 50 times at 100
			// ms, about 5 seconds, before the list is checked.
			for (int i = 0; i < 50 && !registry.getGateways().isEmpty(); i++)
				Thread.sleep(100);
			assertEquals("[]", body(get("/ws/gateway/list")));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop();
		}
	}
}
