/*
 * Tracks background template work per session in state kept by the HostContext, shared with
 * TemplateLoader: a set of session keys with a running job, and a map of pending update messages
 * per session. start claims the session key, runs the work asynchronously and reports on the
 * Template progression indicator. The claim is released in a finally block, whether the work
 * succeeds or fails.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.common.utils.progression.ProgressionIndicatorType;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Per session: one background template job (Template progression) and the pending update messages. */
public final class TemplateJobs {

	private static final OBLogger LOGGER = new OBLogger(TemplateJobs.class);

	private TemplateJobs() {
	}

	static Set<String> running(HostContext hostContext) {
		return hostContext.getState("template.jobs", ConcurrentHashMap::newKeySet);
	}

	static Map<String, List<IndexUpdateMessage>> ledger(HostContext hostContext) {
		return hostContext.getState("template.ledger", ConcurrentHashMap::new);
	}

	static ProgressionIndicator progression(HostContext hostContext) {
		return hostContext.getProgressionIndicatorFromType(ProgressionIndicatorType.Template);
	}

	/**
	 * The add on the concurrent key set is the atomic check-and-claim, so two calls for the same
	 * session cannot both start. A null sessionID is keyed as "null".
	 */
	public static void start(HostContext hostContext, String sessionID, String name, Runnable work) throws OBAlreadyProcessingException {
		String key = String.valueOf(sessionID);
		if (!running(hostContext).add(key)) {
			throw new OBAlreadyProcessingException("A template job is already running for this session");
		}
		ProgressionIndicator progression = progression(hostContext);
		progression.start(sessionID, 1, name);
		CompletableFuture.runAsync(() -> {
			try {
				work.run();
				progression.increment();
				progression.finish(name + " done", false);
			} catch (RuntimeException e) {
				LOGGER.error(hostContext, name + " failed", e);
				progression.finish(name + " failed: " + e.getMessage(), true);
			} finally {
				running(hostContext).remove(key);
			}
		});
	}
}
