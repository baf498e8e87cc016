/*
 * Runs named work asynchronously on the common pool with a progression indicator. A per-host,
 * per-name flag in host state stops the same name from running twice at once, while different
 * names can run side by side.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.common.utils.progression.ProgressionIndicatorType;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Background job of a host, one per name at a time. */
public final class HostJob {

	private static final OBLogger LOGGER = new OBLogger(HostJob.class);

	private HostJob() {
	}

	public static void start(HostContext hostContext, String name, String sessionID, Consumer<ProgressionIndicator> work) throws OBAlreadyProcessingException {
		AtomicBoolean running = hostContext.getState("job." + name, AtomicBoolean::new);
		// The atomic claim rejects a second start of the same name while one is running; the
		// finally block below releases it.
		if (!running.compareAndSet(false, true)) {
			throw new OBAlreadyProcessingException(name + " already running");
		}
		// With a session id, the session's indicator is reused; otherwise a detached one is
		// created, so progress is visible only to a session that passed its id.
		ProgressionIndicator progression = sessionID != null ? hostContext.getProgressionIndicatorFromSpecificID(sessionID, true)
				: new ProgressionIndicator(ProgressionIndicatorType.Session, null);
		progression.start(sessionID, 0, name);
		CompletableFuture.runAsync(() -> {
			try {
				work.accept(progression);
				progression.finish(name + " done", false);
			} catch (RuntimeException e) {
				LOGGER.error(hostContext, name + " failed", e);
				progression.finish(name + " failed: " + e.getMessage(), true);
			} finally {
				running.set(false);
			}
		});
	}
}
