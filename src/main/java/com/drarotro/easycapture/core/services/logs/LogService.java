/*
 * Stores and queries a host's audit log in MongoDB. Every write (sendAddLog and both purges) goes
 * through one single-thread executor kept in the host state, so append always reads the true last
 * entry and a purge never interleaves with an append; the queries read the collection directly.
 * When no earlier entry is left, append, checkLogNodeIntegrity and checkTree fall back on the
 * anchor, so the chain still verifies after old entries are purged. getLogFromIdDMSes joins the
 * documents' DMS ids with the logs that target them.
 */
package com.drarotro.easycapture.core.services.logs;

import com.drarotro.common.utils.crypto.CryptoUtil;
import com.drarotro.common.utils.crypto.SupportedDigestAlgo;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Audit log: each entry has a sequence, its predecessor's hash and its own. Appends and purges run one at a time on the
 * host's queue; a purge keeps the last removed entry (sequence, hash) as the chain's anchor.
 */
public class LogService implements ILogService {

	public static final String COLLECTION = "logs";
	/**
	 * purge writes this collection with an empty filter and upsert, so it holds one document: the
	 * sequence and hash of the newest purged entry.
	 */
	public static final String ANCHOR = "logs_anchor";
	/**
	 * Verdict prefix; checkTreeLogIntegrity tests it to tell the progression whether the check
	 * failed.
	 */
	private static final String CHECK_OK = "Log integrity check OK";

	private final HostContext hostContext;
	private final MongoDAO<Log> dao;
	private final DocumentBeanDao documentBeanDao;
	private final OBLogger logger;

	@Inject
	public LogService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory) {
		this.hostContext = hostContext;
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.dao = new MongoDAO<>(hostContext, COLLECTION, Log.class) {
		};
		this.logger = new OBLogger(LogService.class, hostContext);
	}

	/**
	 * Created once per host through getState and reused. It has one thread and an unbounded FIFO
	 * queue, so tasks run one after another in submission order. The thread is a daemon, dies
	 * after 30 idle seconds and is recreated by the next task.
	 */
	private ExecutorService queue() {
		return hostContext.getState("logs.queue", () -> {
			ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
					new ThreadFactoryBuilder().setNameFormat("logs-" + hostContext.getDomain()).setDaemon(true).build());
			executor.allowCoreThreadTimeOut(true);
			return executor;
		});
	}

	/** Runs the task in the background, refused while the one of this state key runs. */
	public static void runAlone(HostContext hostContext, String key, String what, Runnable task) throws OBAlreadyProcessingException {
		// The flag is shared per key in host state. compareAndSet lets only one caller set it, and
		// the finally clears it even when the task throws, so a failed run does not block later
		// ones. No one waits on the future, so failures are only logged.
		AtomicBoolean running = hostContext.getState(key, AtomicBoolean::new);
		if (!running.compareAndSet(false, true)) {
			throw new OBAlreadyProcessingException("A " + what + " is already running");
		}
		CompletableFuture.runAsync(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				new OBLogger(LogService.class, hostContext).error(what + " failed", e);
			} finally {
				running.set(false);
			}
		});
	}

	@Override
	public void sendAddLog(Log log) {
		// The date is set at call time, before queueing, so the entry records when it was sent
		// rather than when the queue reached it; zero means unset.
		if (log.getDate() == 0) {
			log.setDate(System.currentTimeMillis());
		}
		// Fire and forget: a failure to store is only logged, and the caller is never told.
		queue().execute(() -> {
			try {
				append(log);
			} catch (RuntimeException e) {
				logger.error("Can not store log: " + log.getMessage(), e);
			}
		});
	}

	private void append(Log log) {
		// Takes the entry with the highest sequence. When the collection is empty it uses the
		// anchor instead, or sequence 0 and an empty hash when nothing was ever purged, so the
		// first entry gets sequence 1.
		Log last = dao.find(new Document(), Sorts.descending("sequence"), 0, 1).first();
		Document previous = last != null ? link(last) : anchor();
		log.setId(null);
		log.setSequence(previous.getLong("sequence") + 1);
		log.setPreviousHash(previous.getString("hash"));
		// The hash is computed last because the sequence and the previous hash both enter it.
		log.setHash(hash(log));
		dao.save(log);
	}

	private Document anchor() {
		Document anchor = hostContext.getDatabase().getCollection(ANCHOR).find().first();
		return anchor != null ? anchor : new Document("sequence", 0L).append("hash", "");
	}

	private static Document link(Log log) {
		return new Document("sequence", log.getSequence()).append("hash", log.getHash());
	}

	private static String hash(Log log) {
		// Each field goes through String.valueOf and the fields are joined with '|', so a null
		// field hashes as the text null. The id and the stored hash are left out, so changing any
		// listed field, including the link to the predecessor, changes the digest.
		return CryptoUtil.generateDigest(Stream.of(log.getSequence(), log.getDate(), log.getAction(), log.getTopic(), log.getTargetID(),
				log.getUser(), log.getMessage(), log.getPreviousHash()).map(String::valueOf).collect(Collectors.joining("|")), SupportedDigestAlgo.DEFAULT_ALGO);
	}

	@Override
	public void sendPurgeLogService() {
		// A retention of zero or fewer days disables the purge. The cut-off is now minus that many
		// days: 30 days gives now minus 2 592 000 000 ms.
		int days = hostContext.getHostConfiguration().getLogRetentionDays();
		long before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
		// Blocks the caller for up to 30 seconds. A timeout or failure is only logged, and the
		// purge task may still run later on the queue.
		try {
			// FIFO queue: waiting for this task also flushes the logs sent before it.
			queue().submit(() -> days > 0 ? purge(before) : 0).get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("Can not purge logs", e);
		}
	}

	@Override
	public CompletableFuture<Long> sendPurge(long before) {
		// Runs on the same queue as the appends, so the chain is not extended while entries are
		// being deleted.
		return CompletableFuture.supplyAsync(() -> purge(before), queue());
	}

	private long purge(long before) {
		// The newest entry older than the cut-off becomes the anchor, and everything up to and
		// including its sequence is deleted. With entries 1 to 10 where 1 to 4 are older, the
		// anchor stores (4, hash of 4) and entries 1 to 4 go, so entry 5 still verifies against
		// the anchor.
		Log newAnchor = dao.find(Filters.lt("date", before), Sorts.descending("sequence"), 0, 1).first();
		if (newAnchor == null) {
			return 0;
		}
		hostContext.getDatabase().getCollection(ANCHOR).replaceOne(new Document(), link(newAnchor), new ReplaceOptions().upsert(true));
		long removed = dao.deleteMany(Filters.lte("sequence", newAnchor.getSequence()));
		logger.info("{} logs purged", removed);
		return removed;
	}

	@Override
	public long getNbLogs(String targetID, String topic, String action, String user, String startDate, String endDate) {
		return dao.count(filter(targetID, topic, action, user, startDate, endDate));
	}

	@Override
	public Iterable<Log> getLogs(String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page) {
		// Newest sequence first. The page is clamped to 0 and limit 0 skips nothing; with limit 5
		// and page 2, the first 10 entries are skipped.
		return dao.find(filter(targetID, topic, action, user, startDate, endDate), Sorts.descending("sequence"),
				limit > 0 ? Math.max(page, 0) * limit : 0, limit);
	}

	private static Bson filter(String targetID, String topic, String action, String user, String startDate, String endDate) {
		// Each empty criterion gives null and is dropped. Topic and action must be names from the
		// Log enums, or valueOf throws IllegalArgumentException. With no criteria, the empty
		// document matches everything.
		List<Bson> filters = Stream.of(
				StringUtils.isEmpty(targetID) ? null : Filters.eq("targetID", targetID),
				StringUtils.isEmpty(topic) ? null : Filters.eq("topic", Log.TOPIC.valueOf(topic).name()),
				StringUtils.isEmpty(action) ? null : Filters.eq("action", Log.ACTION.valueOf(action).name()),
				StringUtils.isEmpty(user) ? null : Filters.eq("user", user),
				StringUtils.isEmpty(startDate) ? null : Filters.gte("date", parseDate(startDate, false)),
				StringUtils.isEmpty(endDate) ? null : Filters.lte("date", parseDate(endDate, true))).filter(Objects::nonNull).toList();
		return filters.isEmpty() ? new Document() : Filters.and(filters);
	}

	/**
	 * Epoch ms of a date given as ms, yyyy-MM-dd (its first or, with endOfDay, last ms) or an ISO date-time
	 * (server zone when it has no offset). IllegalArgumentException when unreadable.
	 */
	public static long parseDate(String date, boolean endOfDay) {
		try {
			// A string of digits only is taken as epoch ms.
			if (date.matches("\\d+")) {
				return Long.parseLong(date);
			}
			if (!date.contains("T")) {
				LocalDate day = LocalDate.parse(date);
				// The end of a day is the next day's midnight minus one ms, that is 23:59:59.999
				// local time, so lte covers the whole day even on a daylight-saving change.
				return (endOfDay ? day.plusDays(1) : day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - (endOfDay ? 1 : 0);
			}
			// parseBest first tries an Instant, which needs an offset, then falls back to a local
			// date-time placed in the server zone.
			TemporalAccessor time = DateTimeFormatter.ISO_DATE_TIME.parseBest(date, Instant::from, LocalDateTime::from);
			return (time instanceof Instant i ? i : ((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant()).toEpochMilli();
		} catch (DateTimeException | NumberFormatException e) {
			// No cause: WSLogs answers the exception as JSON, and Jackson refuses java.time types.
			throw new IllegalArgumentException("Bad date: " + date);
		}
	}

	@Override
	public boolean checkLogNodeIntegrity(String logID) {
		Log log = dao.getById(logID);
		if (log == null) {
			throw new IllegalArgumentException("Unknown log " + logID);
		}
		// The predecessor is looked up by sequence minus one; when it was purged or the sequence
		// is 1, the anchor is compared instead. The entry passes only if its hash recomputes and
		// both the sequence and the previous hash match that link.
		Log previous = dao.findOne(Filters.eq("sequence", log.getSequence() - 1));
		Document link = previous != null ? link(previous) : anchor();
		return hash(log).equals(log.getHash()) && link.getLong("sequence") == log.getSequence() - 1 && Objects.equals(link.getString("hash"), log.getPreviousHash());
	}

	@Override
	public void checkTreeLogIntegrity(OBUser user, String sessionID) throws OBAlreadyProcessingException {
		// Only one check runs per host at a time; a second call throws while the first runs in the
		// background. When done, the verdict itself is appended as a CHECK log.
		runAlone(hostContext, "logs.checkRunning", "log integrity check", () -> {
			ProgressionIndicator progression = hostContext.getProgressionIndicatorFromSpecificID(sessionID, true);
			progression.start(sessionID, (int) dao.count(new Document()), "Log integrity check");
			String verdict = checkTree(progression);
			progression.finish(verdict, !verdict.startsWith(CHECK_OK));
			sendAddLog(new Log(verdict, Log.ACTION.CHECK, Log.TOPIC.LOGS, "", user.getLogin()));
		});
	}

	private String checkTree(ProgressionIndicator progression) {
		Document anchor = anchor();
		// Starting from the anchor lets a purged log check cleanly from its first remaining entry.
		long expectedSequence = anchor.getLong("sequence") + 1;
		String expectedPrevious = anchor.getString("hash");
		List<Long> broken = new ArrayList<>();
		long checked = 0;
		for (Log log : dao.find(new Document(), Sorts.ascending("sequence"), 0, 0)) {
			if (log.getSequence() != expectedSequence || !expectedPrevious.equals(log.getPreviousHash()) || !hash(log).equals(log.getHash())) {
				broken.add(log.getSequence());
			}
			// Expectations follow the entry just read, not the expected values, so a gap or an
			// altered entry flags only its own sequence. For sequences 1, 2, 4 only 4 is reported.
			expectedSequence = log.getSequence() + 1;
			// String.valueOf turns a null hash into text, so the equals on the next entry does not
			// throw.
			expectedPrevious = String.valueOf(log.getHash());
			checked++;
			progression.increment();
		}
		return broken.isEmpty() ? CHECK_OK + ": " + checked + " logs"
				: "Log integrity check FAILED: " + checked + " logs, broken at sequences " + broken;
	}

	@Override
	public Map<String, List<Log>> getLogFromIdDMSes(List<String> idDMSes) {
		// Every requested DMS id starts with an empty list, in request order; DMS ids that were
		// not requested are ignored below.
		Map<String, List<String>> documents = new LinkedHashMap<>();
		idDMSes.forEach(idDMS -> documents.put(idDMS, new ArrayList<>()));
		// dmsIds maps each DMS config to the id the document got there.
		for (Document document : documentBeanDao.collection().find(Filters.exists("documentOutputs.dmsIds"))
				.projection(Projections.include("documentOutputs.dmsIds"))) {
			Document dmsIds = document.get("documentOutputs", Document.class).get("dmsIds", Document.class);
			if (dmsIds != null) {
				// distinct stops one document from being added twice when several DMS configs gave
				// it the same id.
				dmsIds.values().stream().filter(documents::containsKey).distinct()
						.forEach(idDMS -> documents.get(idDMS).add(document.getObjectId("_id").toHexString()));
			}
		}
		// The log of each send keeps the link, also once the document is removed
		dao.find(Filters.in("idDMS", idDMSes)).forEach(sent -> documents.get(sent.getIdDMS()).add(sent.getTargetID()));
		// Each DMS id maps to the logs targeting any of its collected documents, oldest first. A
		// document found both in the collection and in a send log is listed twice, but Filters.in
		// matches it once.
		Map<String, List<Log>> result = new LinkedHashMap<>();
		documents.forEach((idDMS, ids) -> result.put(idDMS, dao.find(Filters.in("targetID", ids), Sorts.ascending("sequence"), 0, 0).into(new ArrayList<>())));
		return result;
	}
}
