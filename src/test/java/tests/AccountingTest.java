package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pekko.stream.javadsl.Source;
import org.apache.pekko.util.ByteString;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;

/** The accounting jobs (WSAccounts) through HTTP. */
public class AccountingTest extends ApplicationTest {

	private String token;
	private String buyer;

	@BeforeAll
	void fixtures() {
		token = loginToken();
		buyer = body(call("POST", "/ws/thirdpart/buyer", "{'buyer':{'name':'Compta','code':'CPT'}}"));
		ok("POST", "/ws/account", "{'createNewSupliers':true,'changeAccountIfExist':false,'accounts':["
				+ "{'buyerID':'" + buyer + "','number':'607000','label':'Achats'},"
				+ "{'buyerID':'" + buyer + "','number':'401000','label':'Fournisseurs'},"
				+ "{'buyerID':'" + buyer + "','number':'401DUP','label':'Dupont','personalAccount':true,'collectiveAccountNumber':'401000'}]}");
	}

	private Result call(String method, String uri, String json) {
		Http.RequestBuilder request = request(method, uri).header("Authorization", "Bearer " + token);
		return route(json == null ? request : request.bodyJson(Json.parse(json.replace('\'', '"'))));
	}

	private JsonNode ok(String method, String uri, String json) {
		Result result = call(method, uri, json);
		assertEquals(200, result.status(), body(result));
		return json(result);
	}

	private Result upload(String uri, String content, String... fields) {
		List<Http.MultipartFormData.Part<Source<ByteString, ?>>> parts = new ArrayList<>();
		for (int i = 0; i < fields.length; i += 2) {
			parts.add(new Http.MultipartFormData.DataPart(fields[i], fields[i + 1]));
		}
		parts.add(new Http.MultipartFormData.FilePart<>("file", "f.csv", "text/plain", Source.single(ByteString.fromString(content))));
		return route(request("POST", uri).header("Authorization", "Bearer " + token)
				.bodyMultipart(parts, app.injector().instanceOf(Files.TemporaryFileCreator.class), app.asScala().materializer()));
	}

	private ThirdPart thirdPart(String personalAccount) {
		return app.injector().instanceOf(ThirdPartDAOFactory.class).create(hostContext()).findOne(Filters.eq("personalAccount", personalAccount));
	}

	private String count(String buyerId) {
		return json(call("GET", "/ws/account/list/" + buyerId + "/_/_/_/_/_/_", null)).get("count").asText();
	}

	@Test
	void searchAccounts() {
		assertEquals("3", count(buyer));
		JsonNode page = ok("POST", "/ws/account/list", "{'buyerId':'" + buyer + "','textToSearch':'401','nbMax':1}");
		assertEquals(2, page.get("count").asInt());
		assertEquals(1, page.get("items").size());
		assertEquals("Dupont", ok("GET", "/ws/account/" + buyer + "/401DUP/true", null).get("label").asText());
		CaptureUser clerk = new CaptureUser();
		clerk.setLogin("clerk");
		clerk.changePassword("pw");
		app.injector().instanceOf(UserDAOFactory.class).create(hostContext()).save(clerk);
		String clerkToken = json(route(request("GET", "/ws/user/tokenAuthentication").header("Authorization", basic("clerk", "pw")))).get("token").asText();
		assertEquals(500, route(request("GET", "/ws/account/" + buyer + "/401DUP/true").header("Authorization", "Bearer " + clerkToken)).status());
		assertEquals("401000", ok("GET", "/ws/account/collective/list/" + buyer, null).get(0).get("number").asText());
	}

	@Test
	void editAndDeleteAccounts() {
		String id = ok("POST", "/ws/account", "{'createNewSupliers':false,'changeAccountIfExist':true,'accounts':[{'buyerID':'" + buyer
				+ "','number':'606100','label':'Fournitures','additionalInformation':{'costCenter':'A'}}]}").get(0).get("id").asText();
		assertEquals("costCenter", ok("GET", "/ws/account/additionalInformation/list", null).get(0).asText());
		assertEquals(400, call("POST", "/ws/account", "{'createNewSupliers':false,'changeAccountIfExist':true,'accounts':'606'}").status());
		assertEquals(200, call("DELETE", "/ws/account/" + id, null).status());
		assertEquals(500, call("DELETE", "/ws/account/" + id, null).status());
		ThirdPart dupont = thirdPart("401DUP");
		assertEquals("Dupont", dupont.getName());
		assertEquals("_", ok("PUT", "/ws/account/personalAccount/" + dupont.getIdString() + "/_", null).path("personalAccount").asText("_"));
	}

	@Test
	void importTemplatesAndImport() throws Exception {
		String id = body(call("POST", "/ws/account/template/import", "{'templateImport':{'type':'AccountsTemplateImportTxtCSV','name':'csv','collectiveColumn':2}}"));
		assertEquals(1, ok("GET", "/ws/account/template/import/list/AccountsTemplateImportTxtCSV", null).size());
		assertEquals(id, body(call("PUT", "/ws/account/template/import/default", "{'id':'" + id + "'}")));
		assertEquals(id, ok("GET", "/ws/account/template/import/default", null).get("id").asText());
		int before = ok("GET", "/ws/account/template/import/list", null).size();
		Result copy = upload("/ws/account/template/import/upload", body(call("GET", "/ws/account/template/import/file/" + id, null)));
		assertEquals(200, copy.status(), body(copy));
		assertEquals(before + 1, ok("GET", "/ws/account/template/import/list", null).size());
		assertEquals(200, call("DELETE", "/ws/account/template/import/" + body(copy), null).status());
		Exception refused = assertThrows(Exception.class, () -> call("POST", "/ws/account/template/import",
				"{'templateImport':{'type':'AccountsTemplateImportBDDSQL','name':'sql','driver':'no.such.Driver'}}"));
		assertTrue(refused.getMessage().contains("Unknown JDBC driver"));

		String other = body(call("POST", "/ws/thirdpart/buyer", "{'buyer':{'name':'Import','code':'IMP'}}"));
		assertEquals(false, json(upload("/ws/account/import/prepare", "", "buyer", other, "importTemplate", id)).get("sourceReachable").asBoolean());
		assertEquals(200, upload("/ws/account/import", "number;label;collective\n512000;Banque;\n411MAR;Martin;411000\n", "buyer", other, "importTemplate", id).status());
		await(() -> "2".equals(count(other)));

		String sql = body(call("POST", "/ws/account/template/import", "{'templateImport':{'type':'AccountsTemplateImportBDDSQL','name':'sql','driver':'org.h2.Driver','url':'jdbc:h2:mem:p',"
				+ "'query':'SELECT * FROM (VALUES (\\u0027706000\\u0027, \\u0027Ventes\\u0027)) T(N, L)','numberColumn':'N','labelColumn':'L'}}"));
		assertEquals("Ventes", json(upload("/ws/account/import/prepare", "", "buyer", other, "importTemplate", sql)).get("accounts").get(0).get("label").asText());
	}

	@Test
	void configurationLedgersAndVariables() {
		String id = body(call("POST", "/ws/account/configuration", "{'accountingTypeConfigs':[{'documentType':'invoice',"
				+ "'columnsToDisplay':{'columnToDisplays':[{'key':'costCenter','title':'Cost','isSystem':false}]}}]}"));
		assertEquals(id, ok("GET", "/ws/account/configuration", null).get("id").asText());
		assertEquals(200, call("POST", "/ws/account/ledger", "{'buyerID':'" + buyer + "','ledger':{'code':'HA','name':'Achats'}}").status());
		assertEquals(200, call("POST", "/ws/account/financialPeriod",
				"{'buyerID':'" + buyer + "','financialPeriod':{'name':'2026'}}").status());
		assertEquals("costCenter", ok("GET", "/ws/account/column/variable/list/invoice", null).get(0).get("idToBind").asText());
		String variables = ok("GET", "/ws/account/template/export/variable/list", null).toString();
		assertTrue(variables.contains("costCenter") && variables.contains("ANALYTIC_PLAN_CODE"), variables);
	}

	private static final String INFOS = "[{'indexID':'totalHT','value':'100,00'},{'indexID':'totalTTC','value':'120,00'},{'indexID':'number','value':'F42'}]";

	@Test
	void generateEntriesAndLabels() {
		JsonNode lines = ok("POST", "/ws/account/entry/generate", "{'idDocument':'none','buyerID':'" + buyer + "','infos':" + INFOS
				+ ",'templateAEParts':[{'id':'p1','chargeAccount':'607000','vatAccount':'445660','thirdPartAccount':'401000'}]}").get(0).get("lines");
		assertEquals(100.0, lines.get(0).get("debit").asDouble());
		assertEquals("445660", lines.get(1).get("accountNumber").asText());
		assertEquals(20.0, lines.get(1).get("debit").asDouble());
		assertEquals(120.0, lines.get(2).get("credit").asDouble());
		assertEquals("Achats", lines.get(0).get("accountLabel").asText());
		assertEquals("Facture F42", body(call("POST", "/ws/account/entry/label", "{'idDocument':'none','parentTemplateID':'t','infos':" + INFOS
				+ ",'ledger':{'code':'HA','labelFormat':'Facture {{number}}'}}")));
	}

	@Test
	void analyticalBreakdownOfALine() {
		assertEquals(200, call("POST", "/ws/analyticalBreakdown/" + buyer, "{'planCode':'AX','planName':'Axe','ventilationClass':'6','section':[{'code':'S1'},{'code':'S2'}],"
				+ "'ventilateGrid':{'type':'PercentVentilateGrid','rates':{'S1':33.33,'S2':66.67}}}").status());
		JsonNode line = ok("POST", "/ws/account/entry/analyticalBreakdown", "{'buyerID':'" + buyer + "','accountEntryLine':{'accountNumber':'607000','debit':100}}");
		assertEquals(33.33, line.get("analyticalLines").get(0).get("amount").asDouble());
		assertEquals(66.67, line.get("analyticalLines").get(1).get("amount").asDouble());
	}

	private void saveEntry(String buyerId, String more) {
		AccountEntry entry = Json.fromJson(Json.parse(("{'buyerID':'" + buyerId + more + ",'lines':[{'lineType':'CHARGE','accountNumber':'607000','debit':50},"
				+ "{'lineType':'THIRDPART','accountNumber':'401000','credit':50}]}").replace('\'', '"')), AccountEntry.class);
		app.injector().instanceOf(IAccountEntryServiceFactory.class).create(hostContext()).saveAccountsEntries(null, entry);
	}

	@Test
	void bundleExportAndStatus() throws Exception {
		ThirdPart durand = new ThirdPart();
		durand.setName("Durand");
		DocumentBean document = new DocumentBean();
		document.setFileName("f.pdf");
		document.setDocumentType("invoice");
		saveEntry(buyer, "','thirdPartID':'" + app.injector().instanceOf(ThirdPartDAOFactory.class).create(hostContext()).save(durand).getIdString() + "','documentBeanId':'"
				+ app.injector().instanceOf(DocumentBeanDaoFactory.class).create(hostContext()).save(document).getIdString() + "','ledger':{'code':'HA'}");
		assertEquals("1", body(call("GET", "/ws/account/entry/unexported/" + buyer, null)));
		assertEquals("HA", ok("GET", "/ws/account/ledger/list/" + buyer, null).get(0).get("code").asText());

		String template = body(call("POST", "/ws/account/template/export", "{'templateExport':{'type':'AccountingExportTemplateTxtCSV','name':'txt',"
				+ "'lineFormat':'{{LEDGER_CODE}};{{PIECE_NUMBER}};{{ACCOUNT_VARIABLE}};{{DEBIT_VARIABLE}};{{CREDIT_VARIABLE}};{{BUYER_NAME}};{{THIRDPART_NAME}};{{DOCUMENT_NAME}};{{DOCUMENT_TYPE}}','lineSeparator':'\\n'}}"));
		assertEquals(template, body(call("PUT", "/ws/account/template/export/default", "{'id':'" + template + "'}")));
		assertTrue(ok("GET", "/ws/account/template/export/information/" + template + "/" + buyer, null).get("variables").toString().contains("PIECE_NUMBER"));
		JsonNode bundle = ok("POST", "/ws/account/bundle/current", "{'buyer':'" + buyer + "','financial':null,'ledger':{'code':'HA'}}").get(0);
		assertEquals(1, bundle.get("listAccountEntries").size());
		Result exported = call("POST", "/ws/account/bundle/export", "{'nbStartPiece':7,'bundle':" + bundle + "}");
		assertEquals("HA;7;607000;50,00;0,00;Compta;Durand;f.pdf;invoice\nHA;7;401000;0,00;50,00;Compta;Durand;f.pdf;invoice\n", body(exported));
		assertEquals(bundle.get("id").asText(), exported.header("BundleID").orElse(null));
		assertEquals("Export success", body(call("PUT", "/ws/account/bundle/export/" + bundle.get("id").asText() + "/success", null)));
		assertEquals("0", body(call("GET", "/ws/account/entry/unexported/" + buyer, null)));
		assertEquals("EXPORTED", ok("POST", "/ws/account/bundle/list", "{'buyer':'" + buyer + "','page':0,'limit':5}").get(0).get("state").asText());
	}

	@Test
	void sageCompanyFile() throws Exception {
		Path company = java.nio.file.Files.createTempFile("sage", ".txt");
		java.nio.file.Files.writeString(company, "A;512000;Banque;\nA;401SAG;Sagex;401000\nJ;ACH\n");
		String other = body(call("POST", "/ws/thirdpart/buyer", "{'buyer':{'name':'Sage','code':'SAG'}}"));
		String id = body(call("POST", "/ws/account/template/import", "{'templateImport':{'type':'AccountsTemplateImportSageOMC','name':'sage','companyName':'" + company + "'}}"));
		assertEquals(200, upload("/ws/account/import", "", "buyer", other, "importTemplate", id).status());
		await(() -> "2".equals(count(other)));
		String template = body(call("POST", "/ws/account/template/export", "{'templateExport':{'type':'AccountingExportTemplateSageOMC','name':'sage','companyName':'" + company + "'}}"));
		assertEquals("[\"ACH\"]", ok("GET", "/ws/account/template/export/information/" + template + "/" + other, null).get("journals").toString());
		saveEntry(other, "','ledger':{'code':'SG'}");
		assertEquals(template, body(call("PUT", "/ws/account/template/export/default", "{'id':'" + template + "'}")));
		ok("POST", "/ws/account/bundle/export", "{'nbStartPiece':1,'bundle':" + ok("POST", "/ws/account/bundle/current", "{'buyer':'" + other + "','financial':null,'ledger':{'code':'SG'}}").get(0) + "}");
		assertTrue(java.nio.file.Files.readString(company).endsWith("J;ACH\nE;SG;;1;607000;;;50,00;0,00\nE;SG;;1;401000;;;0,00;50,00\n"));
	}

	@Test
	void fecAnalysisLearnsTemplates() throws Exception {
		assertEquals(200, upload("/ws/account/fec/analyze", "JournalCode|JournalLib|EcritureNum|CompteNum|CompAuxNum|CompAuxLib|Debit|Credit\nHA|Achats|1|606400|||100,00|0,00\nHA|Achats|1|445660|||20,00|0,00\n"
				+ "HA|Achats|1|401000|401BUR|Bureau Plus|0,00|120,00\n", "buyer", buyer, "overrideTemplate", "true").status());
		await(() -> {
			ThirdPart learnt = thirdPart("401BUR");
			return learnt != null && !learnt.getTemplateAccountEntry().isEmpty()
					&& "606400".equals(learnt.getTemplateAccountEntry().get(0).getTemplateAEParts().get(0).getChargeAccount());
		});
	}
}
