/*
 * Builds database archives in the background, hands them out per token, and empties chosen
 * collections and stored files of a host. The archive map and the set of tokens being built live
 * in the host context's state under fixed keys, so services built for the same host context share
 * them. An archive stays on disk until a new build for the same token replaces it or the client
 * reports DONE or ERROR. Cleans run one at a time through LogService.runAlone and report progress
 * to the caller's session.
 */
package com.drarotro.easycapture.core.services.db;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.licence.ElementRegistered;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

/**
 * Archive (zip of one extended-JSON file per collection, GridFS ones included), download and clean of a host's database.
 * Archives are kept per token until the client reports a final download state.
 */
public class DbService implements IDbService {

	/**
	 * Extended mode keeps BSON types such as ObjectId and dates distinguishable in the dump.
	 */
	private static final JsonWriterSettings EXTENDED = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();
	private final HostContext hostContext;
	private final ILogService logService;
	private final OBLogger logger;

	@Inject
	public DbService(@Assisted HostContext hostContext, ILogServiceFactory logServiceFactory) {
		this.hostContext = hostContext;
		this.logService = logServiceFactory.create(hostContext);
		this.logger = new OBLogger(DbService.class, hostContext);
	}

	private Map<String, File> archives() {
		// Created on first use and shared through the host context.
		return hostContext.getState("db.archives", ConcurrentHashMap::new);
	}

	@Override
	public void saveDB(String token) throws OBException {
		Set<String> building = hostContext.getState("db.building", ConcurrentHashMap::newKeySet);
		// add returns false when this token is already building, which rejects a second build for
		// the same token; other tokens can build at the same time.
		if (!building.add(token)) {
			throw new OBAlreadyProcessingException("The database archive is already being built");
		}
		// A rebuild drops the token's previous archive first, so getDB gives null until the new
		// one is done.
		File previous = archives().remove(token);
		if (previous != null) {
			previous.delete();
		}
		// The millisecond timestamp keeps the names of successive builds for a domain apart.
		File file = new File(hostContext.getTempFolder(), "db-" + hostContext.getDomain() + "-" + System.currentTimeMillis() + ".zip");
		CompletableFuture.runAsync(() -> {
			try {
				writeArchive(file);
				// Registered only after the zip is fully written and closed, so getDB never hands
				// out a partial file.
				archives().put(token, file);
				logger.info("Database archived in {}", file.getName());
			} catch (IOException | RuntimeException e) {
				logger.error("Can not archive the database", e);
				file.delete();
			} finally {
				// Frees the token even after a failure, so a new build can start.
				building.remove(token);
			}
		});
	}

	private void writeArchive(File file) throws IOException {
		MongoDatabase db = hostContext.getDatabase();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			// Only the zip stream is closed; the writer's text reaches each entry through the
			// flush done per collection.
			Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
			for (String name : db.listCollectionNames()) {
				zip.putNextEntry(new ZipEntry(name + ".json"));
				for (Document document : db.getCollection(name).find()) {
					// One document per line.
					writer.write(document.toJson(EXTENDED) + '\n');
				}
				// Must come before closeEntry, or buffered text from this collection would land in
				// the next entry or be lost.
				writer.flush();
				zip.closeEntry();
			}
		}
	}

	@Override
	public File getDB(String token) {
		// Null while building, after a failed build, and once a final state has been reported.
		return archives().get(token);
	}

	@Override
	public void setDownloadDBState(DownloadDBState state, String errorMessage, String token) {
		// DOWNLOADING keeps the archive. DONE and ERROR remove and delete it, and ERROR also logs
		// the message.
		File archive = state == DownloadDBState.DOWNLOADING ? null : archives().remove(token);
		if (archive != null) {
			if (state == DownloadDBState.ERROR) {
				logger.warn("Database archive download failed: {}", errorMessage);
			}
			archive.delete();
		}
	}

	@Override
	public void cleanDB(CleanDBParameters parameters) throws OBException {
		List<String> existing = hostContext.getDatabase().listCollectionNames().into(new ArrayList<>());
		for (String name : parameters.getCollections()) {
			// All names are checked before anything is deleted, so one bad name cancels the whole
			// clean. Unknown collections, GridFS and system collections, and the log anchor are
			// refused.
			if (!existing.contains(name) || name.startsWith("fs.") || name.startsWith("system.") || name.equals(LogService.ANCHOR)) {
				throw new OBException("Can not clean collection " + name);
			}
		}
		// Long.MAX_VALUE stands for no cutoff, and clean reads it back as the mark for deleting
		// everything.
		long before = StringUtils.isEmpty(parameters.getBeforeDate()) ? Long.MAX_VALUE : LogService.parseDate(parameters.getBeforeDate(), false);
		LogService.runAlone(hostContext, "db.cleanRunning", "database clean", () -> {
			// The controller passes the bearer token as sessionID: progress goes to the token's session.
			ElementRegistered element = hostContext.getAuthenticationContext().getUserAlreadyConnected(parameters.getSessionID());
			// Falls back to the passed value when no connected user matches it.
			String sessionID = element != null ? element.getSessionID() : parameters.getSessionID();
			ProgressionIndicator progression = hostContext.getProgressionIndicatorFromSpecificID(sessionID, true);
			// One step per collection, plus one for files.
			progression.start(sessionID, parameters.getCollections().size() + (parameters.isFiles() ? 1 : 0), "Database clean");
			String report = clean(parameters, before, progression);
			progression.finish(report, false);
			// The user must be set, since its login is read here.
			logService.sendAddLog(new Log("Database cleaned: " + report, Log.ACTION.DELETE, Log.TOPIC.APPLICATION, "", parameters.getUser().getLogin()));
		});
	}

	private String clean(CleanDBParameters parameters, long before, ProgressionIndicator progression) {
		// An ObjectId starts with its creation second: ids below this one were created before the date.
		boolean all = before == Long.MAX_VALUE;
		// Example: a cutoff of 1700000000000 ms gives 1700000000 s, hex 6553f100, so the bound is
		// 6553f100 followed by 16 zeros, and every id with an earlier timestamp matches.
		Bson createdBefore = all ? new Document() : Filters.lt("_id", new ObjectId(String.format("%08x%016x", before / 1000, 0)));
		List<String> report = new ArrayList<>();
		for (String name : parameters.getCollections()) {
			// The log collection is purged through the log service with the same cutoff, instead
			// of a raw delete.
			long removed = name.equals(LogService.COLLECTION) ? logService.sendPurge(before).join()
					: hostContext.getDatabase().getCollection(name).deleteMany(createdBefore).getDeletedCount();
			report.add(name + "=" + removed);
			progression.increment();
		}
		if (parameters.isFiles()) {
			// Files are filtered by upload date against the millisecond cutoff, listed first, then
			// deleted one by one so the count can be reported.
			List<GridFSFile> files = hostContext.getGridFS().find(all ? new Document() : Filters.lt("uploadDate", new Date(before))).into(new ArrayList<>());
			files.forEach(f -> hostContext.getGridFS().delete(f.getId()));
			report.add("files=" + files.size());
			progression.increment();
		}
		// Example report: invoices=12, logs=3, files=4.
		return String.join(", ", report);
	}
}
