/*
 * Exercises buyers, third parties, OCR settings, analytical breakdown plans, document, third-party
 * and ledger types, display settings and template zones through the router. Requests carry the
 * login token as bearer, and JSON is written as strict JSON with escaped quotes. get parses the
 * answer whatever its status, while post fails the test unless it gets 200. Most tests create
 * their own buyer under a distinct name, so per-buyer counts start at zero. Types are global,
 * though, so checks on them use ">=". await covers effects that finish after the response, such as
 * imports and cascading deletes.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.pekko.stream.javadsl.Source;
import org.apache.pekko.util.ByteString;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Http.MultipartFormData.DataPart;
import play.mvc.Http.MultipartFormData.FilePart;
import play.mvc.Result;

/** Buyers, third parties and types (WSThirdParts, WSAnalyticalBreakdown, WSOBTypes) through HTTP. */
public class ThirdPartsTest extends ApplicationTest {

	/**
	 * Six "_" slots leave every filter unset, so the list counts all of the buyer's third parties.
	 * Other calls put a name fragment in the first slot and a match mode in the third.
	 */
	private static final String ALL = "_/_/_/_/_/_";

	private String token;

	@BeforeAll
	void fixtures() throws Exception {
		token = loginToken();
	}

	private Result call(String method, String uri, String json) {
		Http.RequestBuilder request = request(method, uri).header("Authorization", "Bearer " + token);
		return route(json == null ? request : request.bodyJson(Json.parse(json)));
	}

	private Result del(String uri) {
		return call("DELETE", uri, null);
	}

	private JsonNode get(String uri) {
		// Parses the body whatever the status; only post checks for 200.
		return json(call("GET", uri, null));
	}

	private JsonNode post(String uri, String json) {
		Result result = call("POST", uri, json);
		assertEquals(200, result.status(), body(result));
		return json(result);
	}

	private String buyer(String name) {
		// There is no status check here: the body, which is the new id as plain text, is returned
		// as is.
		return body(call("POST", "/ws/thirdpart/buyer", "{\"buyer\":{\"name\":\"" + name + "\",\"code\":\"" + name + "\"}}"));
	}

	private String thirdPart(String b, String json) {
		// json holds fields without braces, which are spliced in after buyerID. The new id is read
		// from the answer.
		return post("/ws/thirdpart", "{\"buyerID\":\"" + b + "\"," + json + "}").get("id").asText();
	}

	private int count(String b, String filter) {
		return get("/ws/thirdpart/list/" + b + "/" + filter).get("count").asInt();
	}

	@Test
	void buyers() {
		String acme = buyer("Acme");
		// A second "Acme" without a code makes the action throw out of route rather than answer
		// with a status.
		assertThrows(RuntimeException.class, () -> call("POST", "/ws/thirdpart/buyer", "{\"buyer\":{\"name\":\"Acme\"}}"));
		assertTrue(get("/ws/thirdpart/buyer/list/all").size() >= 1);
		assertEquals("Acme", get("/ws/thirdpart/buyer/" + acme).get("name").asText());
		assertEquals("OK", body(del("/ws/thirdpart/buyer/" + acme)));
		// A deleted buyer reads as the text "null", not as an error.
		assertEquals("null", body(call("GET", "/ws/thirdpart/buyer/" + acme, null)));
	}

	@Test
	void buyerOCR() {
		String id = buyer("Ocr");
		String uri = "/ws/thirdpart/buyer/" + id + "/configurationOCR";
		assertEquals("fra", get(uri).get("language").asText());
		post("/ws/thirdpart/buyer/configurationOCR", "{\"buyerID\":\"" + id + "\",\"configurationOCR\":{\"dpi\":200}}");
		assertEquals(200, get(uri).get("dpi").asInt());
		del(uri);
		// Deleting the setting brings dpi back to 300.
		assertEquals(300, get(uri).get("dpi").asInt());
	}

	@Test
	void thirdParts() {
		String b = buyer("Parts");
		String alpha = thirdPart(b, "\"name\":\"Alpha\",\"partType\":\"T\",\"values\":{\"a\":\"1\"}");
		thirdPart(b, "\"name\":\"Alpine\",\"partType\":\"T\"");
		// The batch fails on its nameless second item. Yet "Beta" of type U, from the first item,
		// is found below, so items before the failure stay saved.
		assertEquals(500, call("POST", "/ws/thirdpart/batch", "[{\"name\":\"Beta\",\"buyerID\":\"" + b + "\",\"partType\":\"U\"},{\"name\":\"\"}]").status());
		// Posting a live third party's name and type again returns the same id and merges the
		// values: "a" from before and "b" from now.
		assertEquals(alpha, thirdPart(b, "\"name\":\"Alpha\",\"partType\":\"T\",\"values\":{\"b\":\"2\"}"));
		JsonNode values = get("/ws/thirdpart/" + alpha).get("values");
		assertEquals("1", values.get("a").asText());
		assertEquals("2", values.get("b").asText());

		assertEquals(3, count(b, ALL));
		// START_WITH "al" matches Alpha and Alpine although both start with a capital. CONTAINS
		// "ph" matches only Alpha.
		assertEquals(2, count(b, "al/_/START_WITH/_/_/_"));
		assertEquals(1, count(b, "ph/_/CONTAINS/_/_/_"));
		// Only the two type-T parts count, since Beta is of type U, and this page's items begin
		// with Alpine.
		JsonNode page = get("/ws/thirdpart/list/" + b + "/_/1/_/T/1/name");
		assertEquals(2, page.get("count").asInt());
		assertEquals("Alpine", page.get("items").get(0).get("name").asText());
		JsonNode beta = post("/ws/thirdpart/list", "{\"buyerID\":\"" + b + "\",\"type\":\"U\",\"includeTAE\":false}").get("items").get(0);
		assertEquals("Beta", beta.get("name").asText());
		assertTrue(beta.path("templateAccountEntry").isMissingNode() || beta.get("templateAccountEntry").isNull());

		String entries = "{\"thirdPartID\":\"" + alpha + "\",\"templateAccountEntryList\":[{\"id\":\"t1\",\"name\":\"Main\"}]}";
		assertEquals("Main", json(call("PUT", "/ws/thirdpart/templateAccountEntry", entries)).get("templateAccountEntry").get(0).get("name").asText());

		assertEquals("OK", body(del("/ws/thirdpart/" + alpha)));
		assertEquals(2, count(b, ALL));
		// Once a third party is deleted, its name gets a new id, unlike the merge of a live
		// duplicate above.
		assertNotEquals(alpha, thirdPart(b, "\"name\":\"Alpha\",\"partType\":\"T\""));
		assertEquals(3, count(b, ALL));
		// A permanent delete still finds the soft-deleted Alpha. After it, a plain delete answers
		// "KO".
		assertEquals("OK", body(del("/ws/thirdpart/" + alpha + "?deletePermanently=true")));
		assertEquals("KO", body(del("/ws/thirdpart/" + alpha)));
	}

	@Test
	void importThirdParts() throws Exception {
		String b = buyer("Import");
		// The CSV has a header row and uses ";" as its separator. The quoted "Be;ta" keeps its
		// semicolon as one name, and the city column goes into the part's values. A multipart body
		// needs the app's temporary file creator and materializer.
		assertEquals(200, route(request("POST", "/ws/thirdpart/import").header("Authorization", "Bearer " + token).bodyMultipart(List.of(new DataPart("buyerID", b),
				new DataPart("thirdPartTypeID", "T"), new DataPart("deleteThirdPart", "1"), new FilePart<>("file", "p.csv", "text/csv", Source.single(ByteString.fromString("name;city\nAlpha;Paris\n\"Be;ta\";Lyon\n")))),
				app.injector().instanceOf(Files.TemporaryFileCreator.class), app.asScala().materializer())).status());
		// The import finishes after the response, so the test waits for both rows.
		await(() -> count(b, ALL) == 2);
		JsonNode second = get("/ws/thirdpart/list/" + b + "/" + ALL).get("items").get(1);
		assertEquals("Be;ta", second.get("name").asText());
		assertEquals("Lyon", second.get("values").get("city").asText());
	}

	@Test
	void analyticalBreakdown() {
		String uri = "/ws/analyticalBreakdown/" + buyer("Analytic");
		String plan = "{\"planName\":\"Sites\",\"planCode\":\"P1\",\"section\":[{\"code\":\"S1\"}],\"ventilateGrid\":{\"type\":\"PercentVentilateGrid\",\"rates\":{\"S1\":100}}}";
		assertEquals("OK", body(call("POST", uri, plan)));
		// Posting the same plan code with a null name replaces the plan instead of adding one, so
		// one plan remains, with a null name.
		assertEquals("OK", body(call("POST", uri, plan.replace("\"Sites\"", "null"))));
		JsonNode plans = get(uri).get("plans");
		assertEquals(1, plans.size());
		assertTrue(plans.get(0).get("name").isNull());
		assertEquals(100, plans.get(0).get("ventilateGrid").get("rates").get("S1").asInt());
		// Deleting answers "1", and reading the plans afterwards gives an empty body.
		assertEquals("1", body(del(uri)));
		assertEquals("", body(call("GET", uri, null)));
	}

	@Test
	void types() throws Exception {
		String supplier = post("/ws/type/thirdPartType", "{\"name\":\"Supplier\"}").get("id").asText();
		post("/ws/type/thirdPartType", "{\"name\":\"Customer\"}");
		String invoice = post("/ws/type/documentType", "{\"name\":\"Invoice\",\"thirdPartTypes\":[\"" + supplier + "\"]}").get("id").asText();
		// A body filter on the document type keeps only the third-party types linked to Invoice,
		// here Supplier.
		assertEquals(1, json(call("GET", "/ws/type/thirdPartType", "{\"documentTypes\":[\"" + invoice + "\"]}")).size());
		String ledger = post("/ws/type/ledgerType", "{\"name\":\"Purchases\",\"code\":\"HA\"}").get("id").asText();
		assertEquals(invoice, body(call("PUT", "/ws/type/documentType/default/" + invoice, null)));
		JsonNode all = get("/ws/type/list");
		assertEquals(invoice, all.get("defaultDocumentType").asText());
		assertTrue(all.get("thirdPartTypes").size() >= 2);
		assertTrue(get("/ws/type/documentType/display-behavior/" + invoice).get("showAccountEntries").asBoolean());

		String b = buyer("Typed");
		thirdPart(b, "\"name\":\"Alpha\",\"partType\":\"" + supplier + "\"");
		assertEquals("Supplier", get("/ws/type/thirdPartType/" + b).get(0).get("name").asText());

		del("/ws/type/ledgerType/" + ledger);
		assertEquals(0, get("/ws/type/ledgerType/list").size());
		del("/ws/type/thirdPartType/" + supplier);
		// Deleting the type removes the buyer's Alpha after the response, hence the wait.
		await(() -> count(b, ALL) == 0);
		del("/ws/type/documentType/" + invoice);
		await(() -> get("/ws/type/list").get("documentTypes").isEmpty());
		assertThrows(RuntimeException.class, () -> get("/ws/type/documentType/display-behavior/" + invoice));
	}

	@Test
	void exportImportDocumentType() {
		String type = post("/ws/type/thirdPartType", "{\"name\":\"Carrier\"}").get("id").asText();
		String order = post("/ws/type/documentType", "{\"name\":\"Order\",\"thirdPartTypes\":[\"" + type + "\"]}").get("id").asText();
		JsonNode container = get("/ws/type/export/" + order);
		assertEquals("Carrier", container.get("thirdPartTypes").get(0).get("name").asText());
		assertEquals("Success", body(call("POST", "/ws/type/import", "{\"documentTypeContainer\":" + container + "}")));
		// Importing the exported Order while it still exists names the copy "Order (2)".
		assertTrue(get("/ws/type/list").get("documentTypes").findValuesAsText("name").contains("Order (2)"));
	}

	@Test
	void customDisplay() {
		String uri = "/ws/type/user/profile/customDisplay?displayType=DOCUMENT_LIST";
		assertTrue(get("/ws/type/user/profile/displayableData").size() > 0);
		assertTrue(get(uri).get("columns").size() > 1);
		post("/ws/type/user/profile/customDisplay", "{\"customDisplay\":{\"displayType\":\"DOCUMENT_LIST\",\"columns\":[\"state\"]}}");
		assertEquals("state", get(uri).get("columns").get(0).asText());
	}

	@Test
	void indexZonesAndSharing() {
		String b = buyer("Zones");
		String tp = thirdPart(b, "\"name\":\"Zed\",\"partType\":\"T\"");
		Template template = new Template();
		DocIndexExtractorImpl total = new DocIndexExtractorImpl();
		total.setIndexID("total");
		template.setExtractors(new ArrayList<>(List.of(total)));
		// Saves the template through the loader directly. createIndexTemplate leaves the new id on
		// the object, which is read next.
		app.injector().instanceOf(ITemplateLoaderFactory.class).create(hostContext()).createIndexTemplate(template);
		String t = template.getIdString();
		String zone = "{\"buyerID\":\"" + b + "\",\"templateID\":\"" + t + "\",\"thirdPartID\":%s,\"customizedZones\":[{\"indexID\":\"total\",\"x\":10}]}";
		post("/ws/invoice/zone", String.format(zone, "null"));
		post("/ws/invoice/zone", String.format(zone, "\"" + tp + "\""));
		// Formatting with "" and removing the dangling key sends a zone with no thirdPartID field
		// at all. This is a third case besides null and a real id.
		post("/ws/invoice/zone", String.format(zone, "").replace("\"thirdPartID\":,", ""));
		String index = "/ws/thirdpart/indexZone/index/" + t + "/total/" + b + "?thirdPartID=" + tp;
		assertEquals("OK", body(del(index)));
		// A second delete of the same zone finds nothing and fails with 500, as does the
		// buyer-wide delete below.
		assertEquals(500, del(index).status());
		String all = "/ws/thirdpart/indexZone/buyer/" + b + "/" + t;
		assertEquals("OK", body(del(all)));
		assertEquals(500, del(all).status());

		assertEquals("false", body(call("GET", "/ws/thirdpart/template/shared/" + t, null)));
		assertEquals(t, body(call("POST", "/ws/thirdpart/template/share", "{\"mainTemplateId\":\"" + t + "\",\"templateToMerge\":\"" + t + "\"}")));
		// With neither idParentTemplate nor templateID, the suggestion is refused with 400 rather
		// than an exception.
		assertEquals(400, call("POST", "/ws/thirdpart/template/suggested", "{\"thirdPartName\":\"Z\"}").status());
	}

	@Test
	void buyersOfAPlainUser() {
		buyer("Rights");
		CaptureUser clerk = new CaptureUser();
		clerk.setLogin("clerk");
		clerk.changePassword("pw");
		app.injector().instanceOf(UserDAOFactory.class).create(hostContext()).save(clerk);
		// Basic auth as clerk, a new user given no buyer, lists no buyers although the admin just
		// created "Rights".
		assertEquals(0, json(route(request("GET", "/ws/thirdpart/buyer/list").header("Authorization", basic("clerk", "pw")))).size());
	}
}
