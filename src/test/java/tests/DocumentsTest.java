/*
 * Uploads generated PDFs through /ws/document and checks what interpretation and the later jobs do
 * to the stored beans: files, preview, text, rotation, split, merge, reinterpretation, trash,
 * errors and duplicates. The fixtures log in, save one buyer with two third parts, and register an
 * INVOICE template whose number extractor reads the word after INVOICE No. uploaded sends a file
 * for that buyer, finds the bean by fileName and polls waitDone until interpretation ends, so each
 * test needs file names of its own. Results are read back through the DAO.
 */
package tests;

import static org.junit.jupiter.api.Assertions.*;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.OBValueRegex;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;

/** DOCUMENTS jobs over HTTP. */
public class DocumentsTest extends ApplicationTest {
	private String token;
	/**
	 * Owner of every upload; both third parts are saved under it.
	 */
	private Buyer buyer;
	private DocumentBeanDao dao;

	/**
	 * Third parts are found by their names on the page. The regex captures the non-space run after
	 * INVOICE No, so INVOICE No FA-1 yields FA-1.
	 */
	@BeforeAll
	void fixtures() {
		token = loginToken();
		dao = app.injector().instanceOf(DocumentBeanDaoFactory.class).create(hostContext());
		buyer = new Buyer();
		buyer.setName("Buyer One");
		app.injector().instanceOf(BuyerDAOFactory.class).create(hostContext()).save(buyer);
		for (String name : new String[] { "ACME SUPPLIES", "BETA TRADING" }) {
			ThirdPart thirdPart = new ThirdPart();
			thirdPart.setName(name);
			thirdPart.setBuyerID(buyer.getIdString());
			app.injector().instanceOf(ThirdPartDAOFactory.class).create(hostContext()).save(thirdPart);
		}
		DocIndexExtractorImpl number = new DocIndexExtractorImpl();
		number.setIndexID("number");
		OBValueRegex regex = new OBValueRegex();
		regex.setRegex("INVOICE No (\\S+)");
		number.setRegexes(List.of(regex));
		Template template = new Template();
		template.setName("Invoice");
		template.setDocumentType("INVOICE");
		template.setExtractors(List.of(number));
		app.injector().instanceOf(ITemplateLoaderFactory.class).create(hostContext()).createIndexTemplate(template);
	}

	private Http.RequestBuilder auth(String method, String uri) {
		return request(method, uri).header("Authorization", "Bearer " + token);
	}

	/**
	 * The body goes through Json.toJson, so maps, lists and beans can all be sent; null sends no
	 * body.
	 */
	private Result call(String method, String uri, Object body) {
		return route(body == null ? auth(method, uri) : auth(method, uri).bodyJson(Json.toJson(body)));
	}

	/**
	 * Each argument becomes a page, and each |-separated part a line of Helvetica 12. The first
	 * line sits at x 72, y 720 and each next one 20 points lower, so A|B puts B at y 700.
	 */
	private static File pdf(String... pages) throws Exception {
		File file = File.createTempFile("test", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			for (String page : pages) {
				PDPage p = new PDPage();
				doc.addPage(p);
				try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
					cs.beginText();
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					cs.newLineAtOffset(72, 720);
					for (String line : page.split("\\|")) {
						cs.showText(line);
						cs.newLineAtOffset(0, -20);
					}
					cs.endText();
				}
			}
			doc.save(file);
		}
		return file;
	}

	private Result upload(String name, File file, Map<String, String[]> fields) {
		return upload(auth("POST", "/ws/document/upload"), name, file, fields);
	}

	/**
	 * Sends one part named file, always typed application/pdf whatever the file holds, plus the
	 * given form fields.
	 */
	private Result upload(Http.RequestBuilder rb, String name, File file, Map<String, String[]> fields) {
		return route(rb.bodyMultipart(fields, List.of(new Http.MultipartFormData.FilePart<>("file", name, "application/pdf",
				play.libs.Files.singletonTemporaryFileCreator().create(file.toPath()), file.length()))));
	}

	private DocumentBean uploaded(String name, String... pages) throws Exception {
		assertEquals(200, upload(name, pdf(pages), Map.of("buyer", new String[] { buyer.getIdString() })).status());
		return waitDone(dao.findOne(Filters.eq("fileName", name)).getIdString());
	}

	/**
	 * Polls the bean every 100 ms, at most 100 times, until it reaches WORKFLOW_DONE or ERROR.
	 * After about ten seconds fail throws; its generic return type lets it stand after return.
	 */
	private DocumentBean waitDone(String id) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			DocumentBean bean = dao.getById(id);
			if (bean.getState() == DocumentState.WORKFLOW_DONE || bean.getState() == DocumentState.ERROR)
				return bean;
			Thread.sleep(100);
		}
		return fail("timeout " + id);
	}

	@Test
	void uploadIsInterpretedWithThirdPartTemplateAndIndexes() throws Exception {
		// The first page holds a third part's name inside a longer line, plus the invoice number;
		// two page arguments give a two-page file.
		DocumentBean bean = uploaded("up.pdf", "ACME SUPPLIES SARL|INVOICE No FA-1", "page two");
		assertEquals(DocumentState.WORKFLOW_DONE, bean.getState());
		assertEquals(2, bean.getNbPage());
		assertEquals(buyer.getIdString(), bean.getBuyer().getIdString());
		assertEquals("ACME SUPPLIES", bean.getThirdPart().getName());
		assertEquals("INVOICE", bean.getDocumentType());
		assertEquals("FA-1", bean.getFlatDocumentIndexes().getIndexes().get(0).value());
	}

	@Test
	void uploadChecksBuyerAndChecksum() throws Exception {
		File file = pdf("checksum");
		// An unknown buyer id is refused with a message. A checksum that cannot match gives 400,
		// with the given value echoed, and nothing is stored under c.pdf.
		assertEquals("Missing valid Buyer ID", body(upload("c.pdf", file, Map.of("buyer", new String[] { "nobody" }))));
		Result bad = upload("c.pdf", file, Map.of("buyer", new String[] { buyer.getIdString() }, "OB-CHECKSUM-ALGO",
				new String[] { "SHA-256" }, "OB-CHECKSUM", new String[] { "00" }));
		assertEquals(400, bad.status());
		assertEquals("00", json(bad).get(0).get("GivenChecksum").asText());
		assertNull(dao.findOne(Filters.eq("fileName", "c.pdf")));
	}

	@Test
	void productUploadNeedsItsSource() throws Exception {
		// The gateway upload uses basic credentials; without sourcePath or gatewayFolderPath it
		// answers with the message below.
		Result result = upload(request("POST", "/ws/document/upload/gateway").header("Authorization", basic("admin", "admin")),
				"g.pdf", pdf("g"), Map.of("buyer", new String[] { buyer.getIdString() }, "gatewayID", new String[] { "gw" }));
		assertEquals("Missing parameter [sourcePath] or [gatewayFolderPath](deprecated)", body(result));
	}

	@Test
	void filesPreviewAndExportData() throws Exception {
		DocumentBean bean = uploaded("files.pdf", "preview page");
		assertTrue(route(request("GET", "/ws/document/file/" + bean.getIdString())).header("Content-Disposition").get()
				.contains("files.pdf"));
		File png = File.createTempFile("scan", ".png");
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// The PNG upload is not awaited; its download name is scan.pdf, so the image is served as
		// a PDF.
		upload("scan.png", png, Map.of("buyer", new String[] { buyer.getIdString() }));
		assertTrue(route(request("GET", "/ws/document/file/" + dao.findOne(Filters.eq("fileName", "scan.png")).getIdString()))
				.header("Content-Disposition").get().contains("scan.pdf"));
		// Page 0 comes back as base64 text; page 3 does not exist in a one-page file and answers
		// 500.
		assertTrue(body(route(request("GET", "/ws/document/preview/" + bean.getIdString() + "/0?base64=true"))).startsWith("/9j/"));
		assertEquals(500, route(request("GET", "/ws/document/preview/" + bean.getIdString() + "/3")).status());
		// A name holding an encoded ../ is refused, while a file written into the export data
		// folder is served as it is.
		assertEquals("Invalid file name", body(route(request("GET", "/ws/document/exportData/..%2Fx"))));
		Files.writeString(com.drarotro.common.utils.file.OBFileUtil.getFileInExportDataTempFolder("e.csv").toPath(), "a;b");
		assertEquals("a;b", body(route(request("GET", "/ws/document/exportData/e.csv"))));
	}

	@Test
	void textOfZoneAndSearch() throws Exception {
		DocumentBean bean = uploaded("text.pdf", "Hello Big World|second line");
		// The area covers only the top of the page, where the first line was drawn; the second
		// line, 20 points lower, stays out.
		assertEquals("Hello Big World", body(route(request("GET", "/ws/document/text/" + bean.getIdString() + "/0?area=0,0,600,70"))));
		// The search ignores case: big world finds one match, returned as written on the page.
		JsonNode found = json(call("POST", "/ws/document/text/search", Map.of("idDocument", bean.getIdString(), "search", "big world")));
		assertEquals(1, found.size());
		assertEquals("Big World", found.get(0).get("text").asText());
	}

	@Test
	void rotateNeedsTheSessionLock() throws Exception {
		DocumentBean bean = uploaded("rot.pdf", "rotate me");
		Map<String, Object> body = Map.of("idDocument", bean.getIdString(), "rotations", Map.of("0", 90));
		// Rotation answers 500 until the document is locked through /ws/invoice/lock/LOCK. A new
		// PDPage is 612 by 792 points, so turning page 0 by 90 degrees makes its width 792.
		assertEquals(500, call("PUT", "/ws/document/rotate", body).status());
		call("PUT", "/ws/invoice/lock/LOCK", Map.of("idBeans", List.of(bean.getIdString()), "forceReinterpret", false));
		assertEquals(200, call("PUT", "/ws/document/rotate", body).status());
		assertEquals(792.0, dao.getById(bean.getIdString()).getDocumentPagesRectangles().get(0).getWidth());
	}

	@Test
	void splitSimulateSplitAndMerge() throws Exception {
		DocumentBean bundle = uploaded("bundle.pdf", "first", "SEPARATOR|second", "second again", "SEPARATOR|third");
		// The lowercase keyword matches SEPARATOR on pages 2 and 4, and each of those pages starts
		// a new part, giving [[1,1],[2,3],[4,4]].
		JsonNode simulation = json(call("POST", "/ws/document/split/simulate", Map.of("idBean", bundle.getIdString(), "detectorManager",
				Map.of("splitRule", Map.of("active", true, "detectors", List.of(Map.of("keywords", List.of("separator"))))))));
		assertEquals(4, simulation.get("totalPage").asInt());
		assertEquals("[[1,1],[2,3],[4,4]]", simulation.get("documentsPage").toString());

		// The split follows the couples given, not the simulation: pages 2 to 4 make a three-page
		// part, and the bundle is left in DELETE_SPLIT.
		JsonNode ids = json(call("POST", "/ws/document/split", Map.of("idBean", bundle.getIdString(), "pageCouple",
				List.of(List.of(1, 1), List.of(2, 4)), "reinterpretMergedDocument", false)));
		assertEquals(2, ids.size());
		assertEquals(3, dao.getById(ids.get(1).asText()).getNbPage());
		assertEquals(DocumentState.DELETE_SPLIT, dao.getById(bundle.getIdString()).getState());

		// The merge answers with the new bean's id as its body; that bean is waited on and has 3 +
		// 1 = 4 pages. A single id is refused.
		assertEquals(4, waitDone(body(call("POST", "/ws/document/merge", Map.of("idBeans",
				List.of(ids.get(1).asText(), ids.get(0).asText()), "reinterpretMergedDocument", true)))).getNbPage());
		assertEquals("Missing parameter [idBeans]", body(call("POST", "/ws/document/merge", Map.of("idBeans", List.of("a")))));
	}

	@Test
	void splitReinterpretsEachPartAfresh() throws Exception {
		DocumentBean bundle = uploaded("suppliers.pdf", "ACME SUPPLIES", "BETA TRADING");
		JsonNode ids = json(call("POST", "/ws/document/split", Map.of("idBean", bundle.getIdString(), "pageCouple",
				List.of(List.of(1, 1), List.of(2, 2)), "reinterpretMergedDocument", true)));
		// Each part is reinterpreted alone, so the second part gets the third part named on its
		// own page.
		assertEquals("BETA TRADING", waitDone(ids.get(1).asText()).getThirdPart().getName());
	}

	@Test
	void indexIsReadInItsZone() throws Exception {
		DocumentBean bean = uploaded("zone.pdf", "BETA TRADING|INVOICE No Z-1|INVOICE No Z-2");
		// Lines drawn at y 720, 700 and 680 lie 72, 92 and 112 points from the top of the
		// 792-point page. A number zone at y 100 with height 20 holds only the third line, so Z-2
		// is read after reinterpretation.
		call("POST", "/ws/invoice/zone", Map.of("buyerID", buyer.getIdString(), "templateID", bean.getTemplateID(), "thirdPartID",
				bean.getThirdPart().getIdString(), "customizedZones", List.of(Map.of("indexID", "number", "y", 100, "width", 600, "height", 20))));
		call("PUT", "/ws/document/reinterpret/" + bean.getIdString(), null);
		assertEquals("Z-2", dao.getById(bean.getIdString()).getFlatDocumentIndexes().getIndexes().get(0).value());
	}

	@Test
	void reinterpretOneAndMany() throws Exception {
		DocumentBean bean = uploaded("re.pdf", "INVOICE No RE-9");
		// Reinterpreting one bean answers with its new state; an unknown id answers with a
		// message.
		assertEquals("WORKFLOW_DONE", json(call("PUT", "/ws/document/reinterpret/" + bean.getIdString(), null)).get(0)
				.get("DocumentState").asText());
		assertEquals("can't reinterpret with id: nope", body(call("PUT", "/ws/document/reinterpret/nope", null)));
		// A HashMap is needed because Map.of rejects the null thirdPart; the bulk reinterpretation
		// is launched both with and without typeID.
		Map<String, Object> many = new HashMap<>(Map.of("buyer", buyer.getIdString(), "context", "DOCUMENTS", "typeID", "INVOICE"));
		many.put("thirdPart", null);
		assertEquals("Reinterpretation launched", body(call("POST", "/ws/document/reinterpret", many)));
		many.remove("typeID");
		assertEquals("Reinterpretation launched", body(call("POST", "/ws/document/reinterpret", many)));
	}

	@Test
	void trashDeleteRestoreAndFlush() throws Exception {
		DocumentBean one = uploaded("t1.pdf", "trash one");
		DocumentBean two = uploaded("t2.pdf", "trash two");
		assertEquals("OK", body(call("DELETE", "/ws/document/" + one.getIdString(), null)));
		// removedDocument counts the ids deleted and totalDocument the ids sent.
		assertEquals("{\"removedDocument\": 1, \"totalDocument\": 2}",
				body(call("DELETE", "/ws/document", Map.of("documents", List.of(two.getIdString(), "000000000000000000000000")))));
		assertEquals(1, json(call("GET", "/ws/trash/list?limit=10&page=0&text=t1", null)).get("total").asInt());
		// Restoring puts the bean back in WORKFLOW_DONE; flushing the other one from the trash
		// deletes its bean.
		assertEquals("OK", body(call("PUT", "/ws/trash/restore", Map.of("documents", List.of(one.getIdString())))));
		assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(one.getIdString()).getState());
		assertEquals("OK", body(call("DELETE", "/ws/trash", Map.of("documents", List.of(two.getIdString())))));
		assertNull(dao.getById(two.getIdString()));
	}

	@Test
	void errorDocumentsListDownloadRetryDelete() throws Exception {
		// The file is plain text named .pdf; its bean is already in ERROR when read straight after
		// the upload.
		upload("bad.pdf", Files.writeString(File.createTempFile("bad", ".pdf").toPath(), "not a pdf").toFile(), Map.of("buyer", new String[] { buyer.getIdString() }));
		DocumentBean bad = dao.findOne(Filters.eq("fileName", "bad.pdf"));
		assertEquals(DocumentState.ERROR, bad.getState());
		assertTrue(body(call("GET", "/ws/document/error/list", null)).contains(bad.getIdString()));
		Map<String, String> info = Map.of("id", bad.getIdString());
		// The download returns the raw bytes. The retry puts the document back into processing,
		// and that processing is waited on before the error entry is deleted.
		assertEquals("not a pdf", body(call("POST", "/ws/document/error/download", Map.of("document", info))));
		assertEquals(200, call("PUT", "/ws/document/error/retry", Map.of("documents", List.of(info))).status());
		waitDone(bad.getIdString());
		assertEquals("true", body(call("DELETE", "/ws/document/error", Map.of("docs", List.of(info)))));
		assertNull(dao.getById(bad.getIdString()));
	}

	@Test
	void duplicatesAndReferenceLists() throws Exception {
		DocumentBean a = uploaded("d1.pdf", "ACME SUPPLIES|INVOICE No DUP-1");
		DocumentBean b = uploaded("d2.pdf", "ACME SUPPLIES|INVOICE No DUP-1");
		Map<String, Object> query = Map.of("buyer", buyer.getIdString(), "thirdPart", a.getThirdPart().getIdString(),
				"documentBeanID", b.getIdString(), "flatDocumentIndexes", Json.toJson(b.getFlatDocumentIndexes()));
		// Both beans have the same third part and number; b's query lists a but not b itself,
		// whose id goes in documentBeanID.
		JsonNode duplicates = json(call("POST", "/ws/document/duplicate/list", query));
		assertEquals(1, duplicates.size());
		assertEquals(a.getIdString(), duplicates.get(0).get("id").asText());
		assertTrue(body(call("GET", "/ws/document/indexType/list", null)).contains("DATE"));
		assertTrue(body(call("GET", "/ws/document/limitPosition/list", null)).contains("FIRST_PAGE"));
	}
}
