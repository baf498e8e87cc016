/*
 * Tests the audit-log and maintenance HTTP endpoints against the application that ApplicationTest
 * starts, using one bearer token and a log service for the same host context whose MongoDB
 * database the db helper reads. Logs are written through the service, and the test waits until the
 * stored total grows before it reads them back over HTTP or from the collections. Some tests edit
 * or delete stored log documents directly so that integrity checks fail. State is shared across
 * tests, including the logs collection, the check-running flag and the counts that later
 * assertions compare against.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.ClusterState;
import com.drarotro.easycapture.core.actors.heavytask.command.GetClusterModuleStateCommand;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.Scheduler;
import org.apache.pekko.actor.typed.javadsl.AskPattern;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/** Audit log (WSLogs) and maintenance (WSMaintenance) through HTTP. */
public class LogsTest extends ApplicationTest {

	private String token;
	private ILogService logs;

	@BeforeAll
	void fixtures() {
		token = loginToken();
		logs = app.injector().instanceOf(ILogServiceFactory.class).create(hostContext());
	}

	private Http.RequestBuilder auth(String method, String uri) {
		return request(method, uri).header("Authorization", "Bearer " + token);
	}

	private MongoCollection<Document> db(String name) {
		return hostContext().getDatabase().getCollection(name);
	}

	private Result put(String uri, String json) {
		return route(auth("PUT", uri).bodyJson(Json.parse(json)));
	}

	/**
	 * Passes null for every other filter, so counts depend on the topic and action given; null for
	 * both counts all logs.
	 */
	private long count(String topic, String action) {
		return logs.getNbLogs(null, topic, action, null, null, null);
	}

	private String last(String topic, String action) {
		// getLogs yields newest first, which is why send reverses it, so a limit of 1 at offset 0
		// gives the latest matching message; with no match, next() throws.
		return logs.getLogs(null, topic, action, null, null, null, 1, 0).iterator().next().getMessage();
	}

	private static Log log(String message, String topic, String target) {
		// Every log is an ADD by the same user; valueOf throws IllegalArgumentException for an
		// unknown topic name.
		return new Log(message, Log.ACTION.ADD, Log.TOPIC.valueOf(topic), target, "alice");
	}

	/** Stores the logs; returns them oldest first. */
	private List<Log> send(Log... sent) throws InterruptedException {
		// sendAddLog is not awaited, so completion is detected by the total: with 10 logs stored
		// and three sent, it waits for 13; a log written by anything else meanwhile would upset
		// this.
		long before = count(null, null);
		for (Log log : sent) {
			logs.sendAddLog(log);
		}
		await(() -> count(null, null) == before + sent.length);
		List<Log> result = new ArrayList<>();
		// Inserting each newest-first result at index 0 reverses the page, so the first log sent
		// ends up at index 0.
		logs.getLogs(null, null, null, null, null, null, sent.length, 0).forEach(l -> result.add(0, l));
		return result;
	}

	private String integrity(Log log) {
		return body(route(auth("GET", "/ws/log/integrity/" + log.getIdString())));
	}

	@Test
	void listFilteredPagedWithTotal() throws Exception {
		// The second log has another user and the third another topic, so each filter below
		// excludes a different one.
		send(log("a", "USERS", "L"), new Log("b", Log.ACTION.ADD, Log.TOPIC.USERS, "L", "bob"), log("c", "GROUPS", "L"));
		// The count reports both logs of that target and user while limit=1 returns only the
		// newest one, "c".
		var page = json(route(auth("GET", "/ws/log/list?targetID=L&user=alice&startDate=2000-01-01&endDate=2999-12-31&limit=1")));
		assertEquals(2, page.get("count").asInt());
		assertEquals(1, page.get("items").size());
		assertEquals("c", page.get("items").get(0).get("message").asText());
		assertEquals(2, json(route(auth("GET", "/ws/log/list?targetID=L&topic=USERS"))).get("count").asInt());
		// An impossible month and day, and an unknown topic, are both expected to give 400, not an
		// empty page.
		assertEquals(400, route(auth("GET", "/ws/log/list?startDate=2024-13-45")).status());
		assertEquals(400, route(auth("GET", "/ws/log/list?topic=NOPE")).status());
	}

	@Test
	void integrityOfNodesAndTree() throws Exception {
		var sent = send(log("x", "BUYERS", ""), log("y", "BUYERS", ""));
		assertEquals("true", integrity(sent.get(0)));
		var first = Filters.eq("_id", sent.get(0).getId());
		// Altering the stored message breaks only that log's own check; the second log still
		// checks true, while the whole-chain check fails.
		db("logs").updateOne(first, Updates.set("message", "altered"));
		assertEquals("false", integrity(sent.get(0)));
		assertEquals("true", integrity(sent.get(1)));
		checkTree(false);
		assertEquals(400, route(auth("GET", "/ws/log/integrity/" + new ObjectId().toHexString())).status());
		// Once its predecessor is deleted, the second log's check is expected to fail too.
		db("logs").deleteOne(first);
		assertEquals("false", integrity(sent.get(1)));
		// A purge leaves an anchor: the chain stays checkable.
		logs.sendPurge(Long.MAX_VALUE).join();
		assertEquals("true", integrity(send(log("z", "BUYERS", "")).get(0)));
		checkTree(true);
		// Setting the shared check-running flag makes the PUT throw; it is cleared afterwards so
		// later tree checks can start.
		AtomicBoolean running = hostContext().getState("logs.checkRunning", AtomicBoolean::new);
		running.set(true);
		assertThrows(RuntimeException.class, () -> route(auth("PUT", "/ws/log/integrity")));
		running.set(false);
	}

	@Test
	void purgeAtStopKeepsRetention() throws Exception {
		Log old = log("old", "TEMPLATES", "");
		// Dated 400 days back so the purge at stop removes it and keeps the recent one; the count
		// assumes no other test logs under TEMPLATES.
		old.setDate(System.currentTimeMillis() - Duration.ofDays(400).toMillis());
		send(old, log("recent", "TEMPLATES", ""));
		logs.sendPurgeLogService();
		assertEquals(1, count("TEMPLATES", null));
		assertEquals("recent", last("TEMPLATES", null));
	}

	private void checkTree(boolean ok) throws Exception {
		// The check runs asynchronously and records its verdict as a LOGS/CHECK log, so the test
		// waits for one more such log and reads the newest message.
		long checks = count("LOGS", "CHECK");
		route(auth("PUT", "/ws/log/integrity"));
		await(() -> count("LOGS", "CHECK") == checks + 1);
		String verdict = last("LOGS", "CHECK");
		assertEquals(ok, verdict.startsWith("Log integrity check OK"), verdict);
	}

	@Test
	void logsOfDmsDocuments() throws Exception {
		ObjectId doc = new ObjectId();
		// The document maps a config to DMS-1, and the log targets the document's hex id, which
		// links DMS-1 to that log; DMS-2 has no document and maps to an empty array.
		db("documents").insertOne(new Document("_id", doc)
				.append("documentOutputs", new Document("dmsIds", new Document("cfg1", "DMS-1"))));
		send(log("exported", "DOCUMENTS", doc.toHexString()));
		var result = json(route(auth("POST", "/ws/log/dms/list").bodyJson(Json.parse("{\"IDDMS\":[\"DMS-1\",\"DMS-2\"]}"))));
		assertEquals("exported", result.get("DMS-1").get(0).get("message").asText());
		assertEquals(0, result.get("DMS-2").size());
	}

	@Test
	void saveDownloadAndReleaseArchive() throws Exception {
		send(log("archived", "APPLICATION", ""));
		// Saving runs in the background; GET returns 200 only once the archive is ready, so the
		// test polls before downloading.
		route(auth("PUT", "/ws/maintenance/db/save"));
		await(() -> route(auth("GET", "/ws/maintenance/db")).status() == 200);
		var archive = route(auth("GET", "/ws/maintenance/db"));
		var zip = new ZipInputStream(new ByteArrayInputStream(Helpers.contentAsBytes(archive, app.asScala().materializer()).toArray()));
		String entries = "";
		for (var e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			// A space follows each name, so the check below matches only a name that ends in
			// "logs.json".
			entries += e.getName() + " ";
		}
		assertTrue(entries.contains("logs.json "), entries);
		// Marking the download DONE releases the archive, after which GET answers with a message
		// instead of the file.
		put("/ws/maintenance/db/downloadState", "{\"downloadState\":\"DONE\"}");
		assertEquals("Can't download archive file", body(route(auth("GET", "/ws/maintenance/db"))));
	}

	@Test
	void cleanSelectedCollections() throws Exception {
		db("scratch").insertMany(List.of(new Document("a", 1), new Document("a", 2)));
		db("kept").insertOne(new Document("a", 1));
		// Each clean request is expected to record one APPLICATION/DELETE log, which is why the
		// second wait looks for two more.
		long cleans = count("APPLICATION", "DELETE");
		put("/ws/maintenance/db/clean", "{\"cleanParameters\":{\"collections\":[\"scratch\"]}}");
		await(() -> db("scratch").countDocuments() == 0);
		assertEquals(1, db("kept").countDocuments());
		// The document in "kept" was created now, so a beforeDate long in the past leaves it in
		// place.
		put("/ws/maintenance/db/clean", "{\"cleanParameters\":{\"collections\":[\"kept\"],\"beforeDate\":\"2001-01-01\"}}");
		await(() -> count("APPLICATION", "DELETE") == cleans + 2);
		assertEquals(1, db("kept").countDocuments());
		assertThrows(RuntimeException.class, () -> put("/ws/maintenance/db/clean", "{\"cleanParameters\":{\"collections\":[\"nope\"]}}"));
	}

	private ClusterState cluster() throws Exception {
		// The TypeLiteral key is needed because ActorRef<OBCommand> is generic; the ask times out
		// after 3 seconds and get() blocks for the reply.
		return AskPattern.<OBCommand, ClusterState>ask(app.injector().instanceOf(Injector.class).getInstance(Key.get(new TypeLiteral<ActorRef<OBCommand>>() {})), GetClusterModuleStateCommand::new, Duration.ofSeconds(3),
				app.injector().instanceOf(Scheduler.class)).toCompletableFuture().get();
	}

	@Test
	void restartCluster() throws Exception {
		// A restart should raise the restart counter by exactly one and leave the module up.
		int before = cluster().getRestarts();
		assertEquals(200, route(auth("PUT", "/ws/maintenance/cluster/restart")).status());
		var after = cluster();
		assertEquals(before + 1, after.getRestarts());
		assertTrue(after.isUp());
	}
}
