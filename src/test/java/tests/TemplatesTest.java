/*
 * Drives the template, keyword, zone and script web services through the application's router,
 * each call carrying the bearer token from loginToken. A non-static @BeforeAll works only with
 * JUnit's per-class test instance lifecycle, so every test shares one token, one buyer, one third
 * party and one generic template. That template has the extractors "total" and "number" and is of
 * document type TYPE. Fixtures are written with single quotes, which call turns into double quotes
 * before parsing. Writes can leave background jobs, tracked as session ids in the host context's
 * "template.jobs" set, so tests call idle before reading results.
 */
package tests;

import static org.junit.jupiter.api.Assertions.*;

import com.drarotro.easycapture.core.actors.context.gateway.GatewayRegistry;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.api.Mode;
import play.core.server.Server;
import play.core.server.ServerConfig$;
import play.core.server.ServerProvider$;
import play.libs.Json;
import play.mvc.Result;

import scala.Option;

import stubs.gateway.ScriptGatewayStandIn;

/** Templates, zones and scripts over HTTP (JSON fixtures with ' for "). */
public class TemplatesTest extends ApplicationTest {

	/**
	 * Both are 24-hex-digit ids. TYPE is the document type of the generic template, and UNKNOWN is
	 * a third-party id that no fixture creates.
	 */
	private static final String TYPE = "65a000000000000000000001", UNKNOWN = "65a000000000000000000009";

	private String token, generic, buyer, thirdPart;

	@BeforeAll
	void fixtures() throws Exception {
		token = loginToken();
		buyer = buyer("Acme");
		thirdPart = thirdPart("Supplier");
		// The "total" index gets a label regex (anchor "Total") and two scripts. In
		// evaluateScriptIndex, "double" turns the index value "21" into 42, and "loop" never ends,
		// so its 300 timeout comes back as a "300 ms" error.
		String index = "{'indexID':'total','regexes':[{'type':'OBLabelRegex','label':'Total','regex':'[0-9.]+'}],"
				+ "'scripts':[{'name':'double','script':'value * 2'},{'name':'loop','script':'while (true) {}','timeout':300}]}";
		// The buyer id CAPTURE_GENERIC_CONSTANT puts this template under template/generic, and the
		// buyer and third-party lookups below take its id as the parent.
		generic = id(ok("POST", "template", "{'buyerID':'CAPTURE_GENERIC_CONSTANT','keepIndexConfiguration':false,'template':{'name':'Invoice','documentType':'"
				+ TYPE + "','extractors':[" + index + ",{'indexID':'number'}]}}"));
		idle();
	}

	private Result call(String method, String uri, String json) {
		var request = request(method, "/ws/" + uri).header("Authorization", "Bearer " + token);
		// A null json sends no body. Otherwise every apostrophe becomes a double quote, so fixture
		// values can't contain a literal apostrophe.
		return route(json == null ? request : request.bodyJson(Json.parse(json.replace('\'', '"'))));
	}

	private String text(String method, String uri, String json) {
		Result result = call(method, uri, json);
		assertEquals(200, result.status(), body(result));
		return body(result);
	}

	private JsonNode ok(String method, String uri, String json) {
		String body = text(method, uri, json);
		// Only JSON objects and arrays are parsed. A plain-text body such as an id gives null, so
		// callers that need it use text.
		return body.startsWith("{") || body.startsWith("[") ? Json.parse(body) : null;
	}

	private JsonNode get(String uri) {
		return ok("GET", uri, null);
	}

	/** An exception out of the action is a 500. */
	private int status(String method, String uri, String json) {
		try {
			return call(method, uri, json).status();
		} catch (RuntimeException e) {
			return 500;
		}
	}

	private static String id(JsonNode node) {
		return node.get("id").asText();
	}

	private String buyer(String name) {
		// The buyer service answers with the new id as plain text, so the body itself is the id.
		// The name is also used as the buyer's code.
		return text("POST", "thirdpart/buyer", "{'buyer':{'name':'" + name + "','code':'" + name + "'}}");
	}

	private String thirdPart(String name) {
		return id(ok("POST", "thirdpart", "{'name':'" + name + "','buyerID':'" + buyer + "','partType':'T'}"));
	}

	private Set<String> jobs() {
		// Reads the set of session ids with running template jobs, passing
		// ConcurrentHashMap::newKeySet as the factory for the state's set.
		// createEditDeleteBuyerTemplate adds its own session id here to fake a running job.
		return hostContext().getState("template.jobs", ConcurrentHashMap::newKeySet);
	}

	private void idle() throws InterruptedException {
		await(() -> jobs().isEmpty());
	}

	private String owners() {
		// Builds an unclosed JSON prefix ending in a comma. Callers append the remaining fields
		// and the closing brace, e.g. owners() + "'keywords':[...]}".
		return "{'buyerID':'" + buyer + "','templateID':'" + generic + "',";
	}

	private JsonNode template(String owner) {
		// owner is a path such as "buyer/<id>" or "thirdpart/<id>". The answer is that owner's
		// version of the generic template, or the generic template's own id when the owner has
		// none.
		return get("template/" + owner + "/" + generic);
	}

	private JsonNode genericOfType() {
		return get("template/generic/" + TYPE);
	}

	@Test
	void readTemplates() {
		assertEquals(generic, id(get("template/generic").get(0)));
		assertEquals(generic, genericOfType().get("parentID").asText());
		// Buyer lists carry extractors only with withIndexInfos=true: two (those of the generic
		// template) with it, none without it.
		assertEquals(2, get("template/buyer/" + buyer + "?withIndexInfos=true").get(0).get("extractors").size());
		assertEquals(0, get("template/buyer/" + buyer).get(0).get("extractors").size());
		assertEquals(generic, id(template("thirdpart/" + thirdPart)));
		assertEquals(500, status("GET", "template/thirdpart/" + UNKNOWN + "/" + generic, null));
		assertEquals(6, get("template/typeIndexModel/list").size());
	}

	@Test
	void createEditDeleteBuyerTemplate() throws Exception {
		String other = buyer("Own");
		JsonNode created = ok("POST", "template", "{'buyerID':'" + other + "','keepIndexConfiguration':false,'template':{'documentType':'" + TYPE + "'}}");
		assertEquals(2, created.get("extractors").size());
		idle();
		assertEquals(id(created), id(template("buyer/" + other)));
		// put renames the created node in place. The PUT therefore sends the full template with
		// only its name changed, and id(created) still holds below.
		ok("PUT", "template", "{'buyerID':'" + other + "','template':" + ((ObjectNode) created).put("name", "Renamed") + "}");
		idle();
		assertEquals("Renamed", template("buyer/" + other).get("name").asText());

		// Marks the current session as having a running template job. The DELETE that follows
		// fails with 500 until the progression reset clears the mark.
		jobs().add(hostContext().getAuthenticationContext().getUserAlreadyConnected(token).getSessionID());
		assertEquals(500, status("DELETE", "template/" + other + "/" + id(created), null));
		ok("PUT", "capture/progression/reset/Template", null);
		assertEquals(id(created), text("DELETE", "template/" + other + "/" + id(created), null));
		idle();
		assertEquals("GENERIC", template("buyer/" + other).get("level").asText());

		// a buyer's edition of the generic template becomes its version
		ok("PUT", "template", "{'buyerID':'" + other + "','template':" + genericOfType() + "}");
		idle();
		assertEquals("BUYER", template("buyer/" + other).get("level").asText());
		assertEquals("GENERIC", genericOfType().get("level").asText());

		// keywords are stored under the parent id, also when the buyer version's id is deleted
		ok("POST", "template/keywords", "{'buyerID':'" + other + "','templateID':'" + generic + "','keywords':[{'value':'X'}]}");
		text("DELETE", "template/" + other + "/" + id(template("buyer/" + other)), null);
		idle();
		assertEquals(0, get("template/keywords/" + other + "/" + generic).size());
	}

	@Test
	void updateMessagesAndReset() {
		String uri = "template/updateMessages/BUYER/" + generic + "/" + buyer, key = "{'indexUpdateMessageKey':'";
		// With isLast=false the added "date" index is held back, and the buyer's template still
		// shows the generic template's two extractors.
		ok("POST", uri + "?isLast=false", "{'messages':[" + key + "ADD_INDEX','indexUpdateId':'','value':{'indexID':'date','outputType':'DATE'}}]}");
		assertEquals(2, template("buyer/" + buyer).get("extractors").size());
		// This batch adds a regex to the "date" index still pending from the call before, then
		// removes "total". The result is [number, date]: "number" hidden at position 0, and "date"
		// with its one regex at position 1.
		ok("POST", uri, "{'messages':[" + key + "ADD_REGEX','indexUpdateId':'date','value':{'type':'OBValueRegex','regex':'[0-9/]+'}},"
				+ key + "CHANGE_DISPLAY_TYPE','indexUpdateId':'number','value':'HIDDEN'}," + key + "TEMPLATE_CUSTOMTYPE','indexUpdateId':'','value':'INVOICE'},"
				+ key + "REMOVE_INDEX','indexUpdateId':'total','value':null}]}");
		JsonNode template = template("buyer/" + buyer);
		assertEquals("INVOICE", template.get("customType").asText());
		assertEquals("[\"number\",\"date\"]", Json.toJson(template.get("extractors").findValuesAsText("indexID")).toString());
		assertEquals("HIDDEN", template.get("extractors").get(0).get("displayState").asText());
		assertEquals(1, template.get("extractors").get(1).get("regexes").size());
		assertEquals(2, genericOfType().get("extractors").size());

		assertEquals(500, status("POST", uri, "{'messages':[" + key + "ADD_REGEX','indexUpdateId':'nope','value':{'type':'OBValueRegex','regex':'x'}}]}"));
		// Resetting the buyer to the parent template drops its version, so its level reads
		// "GENERIC" again.
		ok("PUT", "template/reset", "{'updateType':'buyer','updateID':'" + buyer + "','parentID':'" + generic + "'}");
		assertEquals("GENERIC", template("buyer/" + buyer).get("level").asText());
	}

	@Test
	void keywords() {
		ok("POST", "template/keywords", owners() + "'keywords':[{'value':'INVOICE'},{'value':'TOTAL'}]}");
		assertEquals("TOTAL", get("template/keywords/" + buyer + "/" + generic).get(1).get("value").asText());
	}

	@Test
	void shareTemplates() {
		String second = buyer("Second");
		ok("POST", "template/share/buyer", "{'templateParentID':'" + generic + "','buyerSource':'" + buyer("Source") + "','buyerDestination':'" + second + "'}");
		String shared = id(template("buyer/" + second));
		assertEquals("true", text("GET", "template/shared/buyer/" + shared, null));
		ok("POST", "template/unshare/buyer", "{'templateParentID':'" + generic + "','buyer':'" + second + "'}");
		assertEquals("false", text("GET", "template/shared/buyer/" + shared, null));

		// third parties of alike names
		String first = thirdPart("Garage Dupont"), other = thirdPart("Garage Dupond");
		for (String tp : new String[] { first, other }) {
			ok("POST", "invoice/zone", owners() + "'thirdPartID':'" + tp + "','customizedZones':[{'indexID':'total'}]}");
		}
		String main = id(template("thirdpart/" + first)), merged = id(template("thirdpart/" + other));
		// Asked with the lowercase name "garage dupont" and main as the current template, the
		// service lists the other third party's template first.
		assertEquals(merged, id(ok("POST", "thirdpart/template/suggested", "{'thirdPartName':'garage dupont','limit':5,'idParentTemplate':'" + generic
				+ "','templateID':'" + main + "'}").get(0)));
		assertEquals(main, text("POST", "thirdpart/template/share", "{'mainTemplateId':'" + main + "','templateToMerge':'" + merged + "'}"));
		assertEquals(main, id(template("thirdpart/" + other)));
		String own = text("POST", "thirdpart/template/unshare", "{'thirdPartID':'" + other + "','sharedTemplateID':'" + main + "'}");
		assertEquals(own, id(template("thirdpart/" + other)));
	}

	@Test
	void validateZone() {
		String zone = owners() + "'thirdPartID':";
		// The zone of "number" (extractor 1) gets y = 20 in the third party's template only. The
		// generic template's zone stays null.
		ok("POST", "invoice/zone", zone + "'" + thirdPart + "','customizedZones':[{'indexID':'number','y':20}]}");
		assertEquals(20, template("thirdpart/" + thirdPart).get("extractors").get(1).get("zone").get("y").asInt());
		assertTrue(genericOfType().get("extractors").get(1).get("zone").isNull());
		assertEquals(500, status("POST", "invoice/zone", zone + "null,'customizedZones':[{'indexID':'nope'}]}"));
	}

	@Test
	void extractionEngineTemplate() {
		JsonNode field = get("capture/convert/obtemplate/" + TYPE).get("fields").get(0);
		assertEquals("total", field.get("name").asText());
		assertEquals("Total", field.get("patterns").get(0).get("anchor").asText());
	}

	private JsonNode debug(String type, String script) {
		// The script is pasted inside a fixture string, so it can contain neither an apostrophe
		// (turned into a double quote) nor a double quote.
		return ok("POST", "script/debug", "{'script':'" + script + "','type':'" + type + "','jsEngine':'NASHORN'}");
	}

	@Test
	void debugScript() {
		// The value is that of the last expression, 1 + 2 = 3. console.log joins its arguments
		// with a space, giving "CLIENT admin".
		JsonNode result = debug("ScriptIndex", "console.log(mode, user); indexes.a = 1; 1 + 2");
		assertEquals(3, result.get("value").asInt());
		assertEquals("CLIENT admin", result.get("logs").get(0).asText());
		assertTrue(debug("ScriptLabel", "throw new Error(mode)").get("error").asText().contains("CLIENT"));
		assertEquals("object", debug("ScriptExportAccountEntry", "typeof configuration").get("value").asText());
		assertTrue(debug("ScriptExportDocument", "java.lang.System.exit(0)").get("error").asText().contains("java"));
		assertTrue(ok("POST", "script/debug", "{'script':'1','type':'ScriptIndex','idGateway':['gw']}").get("error").asText().contains("gw"));
	}

	@Test
	void scriptOnGateway() throws Exception {
		// a real HTTP server (stopped with the app) for the gateway's WebSocket
		Server server = ServerProvider$.MODULE$.defaultServerProvider().createServer(ServerConfig$.MODULE$.apply(getClass().getClassLoader(), new File("."),
				Option.apply((Object) 0), Option.empty(), "127.0.0.1", Mode.Test$.MODULE$, System.getProperties()), app.asScala());
		ScriptGatewayStandIn gateway = new ScriptGatewayStandIn();
		// The server was configured with port 0, so httpPort gives the port actually bound. The
		// gateway key comes from apikey/gateway, and the test waits at most 10 seconds for the
		// connection.
		gateway.connect("http://localhost:" + server.httpPort().get(), ok("POST", "apikey/gateway", null).get("key").asText(), "gw1", "Test").get(10, TimeUnit.SECONDS);
		await(() -> !GatewayRegistry.of(hostContext()).getGateways().isEmpty());
		// Of the two ids only gw1 is connected. The script runs there, as "engine" shows, while
		// the mode it logs is still "CLIENT".
		JsonNode result = ok("POST", "script/debug", "{'script':'console.log(mode); 6 * 7','type':'OBScriptExternalData','idGateway':['other','gw1']}");
		assertEquals(42, result.get("value").asInt());
		assertEquals("GATEWAY:gw1", result.get("engine").asText());
		assertEquals("CLIENT", result.get("logs").get(0).asText());
		gateway.close();
	}

	@Test
	void evaluateScriptIndex() {
		DocumentBean bean = new DocumentBean();
		bean.setTemplateID(generic);
		String request = "{'idUnit':0,'parentTemplateID':'" + generic + "','indexID':'total','documentBeanID':'"
				+ app.injector().instanceOf(DocumentBeanDaoFactory.class).create(hostContext()).save(bean).getIdString()
				+ "','indexes':[{'type':'SimpleIndexInfo','indexID':'total','value':'21'}]";
		// With no scriptName the "double" script of "total" runs, turning the value "21" into 42.
		assertEquals(42, ok("POST", "script/evaluate/index", request + "}").get("value").asInt());
		// The "loop" script is stopped by its own 300 ms timeout and reported as an error.
		assertTrue(ok("POST", "script/evaluate/index", request + ",'scriptName':'loop'}").get("error").asText().contains("300 ms"));
	}
}
