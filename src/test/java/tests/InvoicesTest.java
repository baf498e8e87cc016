/*
 * Saves INVOICE beans straight through the DAO in a chosen state, then drives listing, opening,
 * locking, validation, account entries and exports through HTTP. The fixtures save a clerk user
 * and fetch its token with basic credentials. They also save two buyers, a template whose number
 * index is mandatory, and a DMSConnector bound to exportBuyer with no DMS config. document builds
 * the beans, and validate sends one back with its indexes. The buyer's beans go through plain
 * validation, while exportBuyer's beans reach the connector, whose sends fail.
 */
package tests;

import static com.drarotro.easycapture.core.model.bean.DocumentState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.rules.RuleMandatory;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.SimpleIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Result;

/** Invoices (WSInvoices) and the validation and export jobs of WSDocuments, through HTTP. */
public class InvoicesTest extends ApplicationTest {
	/**
	 * connectorID names the connector bound to exportBuyer; it is used to list and export that
	 * buyer's documents.
	 */
	private String token, clerkToken, connectorID;
	private Buyer buyer, exportBuyer;
	private Template template;
	private DocumentBeanDao dao;

	@BeforeAll
	void fixtures() {
		token = loginToken();
		var clerk = new CaptureUser();
		clerk.setLogin("clerk");
		// The clerk is saved before its token is requested, with the same password as the basic
		// credentials.
		clerk.changePassword("clerk");
		get(UserDAOFactory.class).create(hostContext()).save(clerk);
		clerkToken = json(route(request("GET", "/ws/user/tokenAuthentication").header("Authorization", basic("clerk", "clerk")))).get("token").asText();
		dao = get(DocumentBeanDaoFactory.class).create(hostContext());
		var buyers = get(BuyerDAOFactory.class).create(hostContext());
		buyer = buyers.save(new Buyer());
		exportBuyer = buyers.save(new Buyer());
		var number = new DocIndexExtractorImpl();
		number.setIndexID("number");
		number.setRules(List.of(new RuleMandatory()));
		template = new Template();
		template.setDocumentType("INVOICE");
		template.setExtractors(List.of(number));
		get(ITemplateLoaderFactory.class).create(hostContext()).createIndexTemplate(template);
		// No DMS config, no type binding: every send through this connector fails.
		connectorID = get(OutputConnectorDAOFactory.class).create(hostContext()).save(new DMSConnector("DMS", true, 0,
				List.of(exportBuyer.getIdString()), "INVOICE", OutputTrigger.AFTER_VIDEOCODAGE, List.of(), null, null)).getIdString();
	}

	private <T> T get(Class<T> type) {
		return app.injector().instanceOf(type);
	}

	/**
	 * A null number leaves the mandatory index empty, and one-click validation leaves such a bean
	 * unvalidated.
	 */
	private DocumentBean document(Buyer owner, String number, DocumentState state) {
		var bean = new DocumentBean();
		bean.setBuyer(owner);
		bean.setDocumentType("INVOICE");
		bean.setTemplateID(template.getParentID());
		bean.setState(state);
		var index = new SimpleIndexInfo();
		index.setIndexID("number");
		index.setValue(number);
		bean.setFlatDocumentIndexes(new FlatDocumentIndexes(List.of(index)));
		return dao.save(bean);
	}

	private Result call(String auth, String method, String uri, Object body) {
		var request = request(method, uri).header("Authorization", "Bearer " + auth);
		return route(body == null ? request : request.bodyJson(Json.toJson(body)));
	}

	/**
	 * sendOutputSynchrone lets the tests read the output result as soon as the answer arrives.
	 * more is applied last, so its keys replace the defaults, as idBuyer does once; a HashMap is
	 * used because Map.of cannot be changed. validDocument false only saves.
	 */
	private Result validate(DocumentBean bean, boolean valid, Map<String, Object> more) {
		var data = new HashMap<String, Object>(Map.of("idBuyer", bean.getBuyer().getIdString(), "templateParentID", template.getParentID(), "sendOutputSynchrone", true,
				"flatDocumentIndexes", bean.getFlatDocumentIndexes()));
		data.putAll(more);
		return call(token, "PUT", "/ws/invoice/validate/" + bean.getIdString(), Map.of("validDocument", valid, "data", data));
	}

	/**
	 * True when any recorded status entry holds the state, not only the current one.
	 */
	private static boolean hasDocState(DocumentBean bean, DocumentState state) {
		return bean.getDocStatesManager().getDocStateStatus().stream().anyMatch(s -> s.getState() == state);
	}

	@Test
	void listsDocuments() {
		var id = document(buyer, "L1", WORKFLOW_DONE).getIdString();
		// The admin sees the bean in its buyer's list, and source DMS is refused with 403. By ids
		// the admin counts 1, the clerk 0, and a null list gives 0.
		assertTrue(json(call(token, "GET", "/ws/invoice/list?limit=50&page=0&buyer=" + buyer.getIdString(), null)).get("documents").findValuesAsText("id").contains(id));
		assertEquals(403, call(token, "GET", "/ws/invoice/list?limit=10&page=0&source=DMS", null).status());
		assertEquals(1, json(call(token, "POST", "/ws/invoice/list/ids", Map.of("documentIDs", List.of(id)))).get("total").asInt());
		assertEquals(0, json(call(clerkToken, "POST", "/ws/invoice/list/ids", Map.of("documentIDs", List.of(id)))).get("total").asInt());
		assertEquals(0, json(call(token, "POST", "/ws/invoice/list/ids", Json.parse("{\"documentIDs\":null}"))).get("total").asInt());
	}

	@Test
	void opensADocument() {
		var bean = document(buyer, "O1", WORKFLOW_DONE);
		var doc = json(call(token, "GET", "/ws/invoice/" + bean.getIdString(), null));
		assertEquals(bean.getIdString(), doc.get("bean").get("id").asText());
		assertEquals(template.getParentID(), doc.get("template").get("parentID").asText());
		// A bean never sent reports isSendSuccess false, and accountEntries is an array even with
		// no entries.
		assertFalse(doc.get("isSendSuccess").asBoolean());
		assertTrue(doc.get("accountEntries").isArray());
	}

	@Test
	void onlyTheLockerUnlocks() {
		var id = document(buyer, "K1", WORKFLOW_DONE).getIdString();
		var body = Map.of("idBeans", List.of(id), "force", false);
		// After the admin locks, the clerk's lock reports LOCK_FOUND and its unlock gets 403; the
		// lock stays until the admin unlocks.
		assertEquals("SUCCESS", json(call(token, "PUT", "/ws/invoice/lock/LOCK", body)).get("status").asText());
		assertEquals("LOCK_FOUND", json(call(clerkToken, "PUT", "/ws/invoice/lock/LOCK", body)).get("status").asText());
		assertEquals(403, call(clerkToken, "PUT", "/ws/invoice/lock/UNLOCK", body).status());
		assertTrue(dao.getById(id).isLocked());
		assertEquals("SUCCESS", json(call(token, "PUT", "/ws/invoice/lock/UNLOCK", body)).get("status").asText());
		assertFalse(dao.getById(id).isLocked());
	}

	@Test
	void savesThenValidatesBehindTheLicence() {
		var bean = document(buyer, "V1", WORKFLOW_DONE);
		((SimpleIndexInfo) bean.getFlatDocumentIndexes().getIndexes().get(0)).setValue("  V1   bis ");
		var auth = hostContext().getAuthenticationContext();
		var licence = auth.getLicencesInfo();
		// The licences are swapped out and restored in finally, so later tests keep them even if
		// an assert fails. With none, validation answers 500 with a message; with the set below it
		// gets 403.
		try {
			auth.setLicencesInfo(null);
			var refused = validate(bean, true, Map.of());
			assertEquals(500, refused.status());
			assertEquals("Can't find licence to allow validation", body(refused));
			auth.setLicencesInfo(new LicencesInfo(List.of(new LicenceInfo("none", 10, 0, true, 0, -1))));
			assertEquals(403, validate(bean, true, Map.of()).status());
		} finally {
			auth.setLicencesInfo(licence);
		}
		// Saving without validation keeps WORKFLOW_DONE; validating moves the bean to
		// VIDEOCODAGE_DONE and records that state.
		assertEquals("OK", body(validate(bean, false, Map.of())));
		var saved = dao.getById(bean.getIdString());
		assertEquals(WORKFLOW_DONE, saved.getState());
		assertEquals("V1 bis", ((SimpleIndexInfo) saved.getFlatDocumentIndexes().getIndexes().get(0)).getValue());
		assertEquals("OK", body(validate(bean, true, Map.of())));
		// Advanced licence, accounting template, no entries yet.
		var validated = dao.getById(bean.getIdString());
		assertEquals(VIDEOCODAGE_DONE, validated.getState());
		assertTrue(hasDocState(validated, VIDEOCODAGE_DONE));
	}

	@Test
	void modifiedAccountEntriesReplaceTheOldOnes() {
		var bean = document(buyer, "M1", WORKFLOW_DONE);
		var entries = get(AccountEntryDAOFactory.class).create(hostContext());
		var old = new AccountEntry();
		old.setDocumentBeanId(bean.getIdString());
		var oldID = entries.save(old).getIdString();
		// A balanced entry: 100 debit on 601 and 100 credit on 401.
		var entry = Map.of("documentBeanId", bean.getIdString(), "lines", List.of(Map.of("accountNumber", "601", "debit", 100), Map.of("accountNumber", "401", "credit", 100)));
		assertEquals("OK", body(validate(bean, true, Map.of("validAccountEntries", List.of(entry)))));
		var validated = dao.getById(bean.getIdString());
		assertEquals(ENTRY_DONE, validated.getState());
		assertTrue(hasDocState(validated, ENTRY_DONE));
		// The old entry is replaced: one entry remains, with a new id and a uniqueValidationID.
		var current = entries.getLastFromDocumentBean(bean.getIdString()).into(new ArrayList<AccountEntry>());
		assertEquals(1, current.size());
		assertNotEquals(oldID, current.get(0).getIdString());
		assertNotNull(current.get(0).getUniqueValidationID());
		// idBuyer is replaced through more while saveTemplateAccountEntry is set, and the
		// validation still answers OK.
		assertEquals("OK", body(validate(bean, true, Map.of("validAccountEntries", List.of(entry), "saveTemplateAccountEntry", true, "idBuyer", "000000000000000000000000"))));
	}

	/**
	 * Generates entries from a totalHT of 100 with charge account 607000 and third part account
	 * 401000. It validates them unchanged and returns the last stored entry.
	 */
	private AccountEntry validateGenerated(DocumentBean bean) {
		var generated = json(call(token, "POST", "/ws/account/entry/generate", Map.of("idDocument", bean.getIdString(), "infos", List.of(Map.of("indexID", "totalHT", "value", "100")),
				"templateAEParts", List.of(Map.of("id", "p1", "chargeAccount", "607000", "thirdPartAccount", "401000")))));
		assertEquals("OK", body(validate(bean, true, Map.of("validAccountEntries", generated, "templateAccountEntry", Map.of()))));
		return get(AccountEntryDAOFactory.class).create(hostContext()).getLastFromDocumentBean(bean.getIdString()).first();
	}

	@Test
	void generatedEntriesValidatedUnchangedAreStored() {
		var bean = document(buyer, "G1", WORKFLOW_DONE);
		var entries = get(AccountEntryDAOFactory.class).create(hostContext());
		var stored = validateGenerated(bean);
		assertNotNull(stored.getBundleID());
		// The label edit is validated and read back on the latest stored entry.
		stored.getLines().get(0).setLabel("edited");
		assertEquals("OK", body(validate(bean, true, Map.of("validAccountEntries", List.of(stored), "templateAccountEntry", Map.of()))));
		assertEquals("edited", entries.getLastFromDocumentBean(bean.getIdString()).first().getLines().get(0).getLabel());
	}

	@Test
	void editingAnExportedEntryKeepsTheExportedRecord() {
		var bean = document(get(BuyerDAOFactory.class).create(hostContext()).save(new Buyer()), "X1", WORKFLOW_DONE);
		var exported = validateGenerated(bean);
		// Once the bundle is marked exported, changing an account number gives a new entry. That
		// entry points at the exported one through accountEntrySource, is not exported and has
		// another bundle; the exported record keeps 607000.
		assertEquals("Export success", body(call(token, "PUT", "/ws/account/bundle/export/" + exported.getBundleID() + "/success", null)));
		var entries = get(AccountEntryDAOFactory.class).create(hostContext());
		var stored = entries.getById(exported.getIdString());
		stored.getLines().get(0).setAccountNumber("606400");
		assertEquals("OK", body(validate(bean, true, Map.of("validAccountEntries", List.of(stored), "templateAccountEntry", Map.of()))));
		var edited = entries.getLastFromDocumentBean(bean.getIdString()).first();
		assertEquals(exported.getIdString(), edited.getAccountEntrySource());
		assertFalse(edited.isExported());
		assertNotEquals(exported.getBundleID(), edited.getBundleID());
		assertEquals("607000", entries.getById(exported.getIdString()).getLines().get(0).getAccountNumber());
	}

	@Test
	void failedOutputKeepsTheDocumentToExport() {
		var bean = document(exportBuyer, "E1", WORKFLOW_DONE);
		// The connector fails, yet validation answers OK; the bean stays WORKFLOW_DONE and
		// unlocked, with an error message. The connector's export list shows the DOCUMENT_FINAL
		// bean and not this one, which the not-sent list returns.
		assertEquals("OK", body(validate(bean, true, Map.of())));
		var failed = dao.getById(bean.getIdString());
		assertEquals(WORKFLOW_DONE, failed.getState());
		assertFalse(failed.isLocked());
		assertNotNull(failed.getDocumentOutputs().getErrorMessage());
		var done = document(exportBuyer, "E2", DOCUMENT_FINAL).getIdString();
		var ids = json(call(token, "GET", "/ws/invoice/export/list?limit=10&page=0&connectorID=" + connectorID, null)).get("documents").findValuesAsText("id");
		assertTrue(ids.contains(done));
		assertFalse(ids.contains(bean.getIdString()));
		assertEquals(1, json(call(token, "POST", "/ws/document/export/notSent/list", Map.of("idBeans", List.of(bean.getIdString())))).size());
	}

	@Test
	void oneClickValidatesCompleteDocuments() {
		var complete = document(buyer, "C1", WORKFLOW_DONE).getIdString();
		var incomplete = document(buyer, null, WORKFLOW_DONE).getIdString();
		// Both ids get a result, but only the bean with a number reaches VIDEOCODAGE_DONE.
		assertEquals(2, json(call(token, "PUT", "/ws/document/validate/oneClick", Map.of("idBeans", List.of(complete, incomplete)))).size());
		assertEquals(VIDEOCODAGE_DONE, dao.getById(complete).getState());
		assertEquals(WORKFLOW_DONE, dao.getById(incomplete).getState());
	}

	@Test
	void checksTheAccountingExport() {
		var without = document(buyer, "A1", ENTRY_DONE).getIdString();
		var unbalanced = document(buyer, "A2", ENTRY_DONE).getIdString();
		var entry = new AccountEntry();
		entry.setDocumentBeanId(unbalanced);
		get(AccountEntryDAOFactory.class).create(hostContext()).save(entry);
		// Results are keyed by bean id. A bean without an entry gets No account entry; an entry
		// with no lines is reported as not balanced.
		var result = json(call(token, "PUT", "/ws/document/export/check", Map.of("idBeans", List.of(without, unbalanced))));
		assertEquals("No account entry", result.get(without).get(0).asText());
		assertTrue(result.get(unbalanced).toString().contains("is not balanced"));
	}

	@Test
	void exportsKeepTheState() throws Exception {
		var id = document(exportBuyer, "F1", DOCUMENT_FINAL).getIdString();
		assertEquals(200, call(token, "POST", "/ws/document/export/folder", Map.of("idBeans", List.of(id), "connectorID", connectorID)).status());
		// The folder export answers before its error shows up, so the error message is polled up
		// to 100 times, 50 ms apart; the state stays DOCUMENT_FINAL.
		for (int i = 0; i < 100 && dao.getById(id).getDocumentOutputs().getErrorMessage() == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(dao.getById(id).getDocumentOutputs().getErrorMessage());
		assertEquals(DOCUMENT_FINAL, dao.getById(id).getState());
	}
}
