/*
 * Guards each DMS input with a per-host set kept in the host state. The actor thread adds the key,
 * and only when it was absent does absorption go to the heavy-task workers at NORMAL priority. The
 * worker removes the key when done, so the next trigger runs again.
 */
package com.drarotro.easycapture.core.actors.context.input.dms;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Absorbs a DMS input now; a trigger arriving while that input is being absorbed is dropped.
public class DMSManualTriggerCommand implements ExecutableCommand {

	private final HostContext hostContext;
	private final DMSInputKey key;

	public DMSManualTriggerCommand(HostContext hostContext, DMSInputKey key, String dmsConfigID) {
		this.hostContext = hostContext;
		this.key = key;
	}

	@Override
	public void execute(CaptureRuntime runtime) {
		// Concurrent, because removal happens on a worker thread while adds happen on the actor
		// thread.
		Set<DMSInputKey> running = hostContext.getState("dms.input.running", ConcurrentHashMap::newKeySet);
		if (!running.add(key)) {
			return;
		}
		IDMSAbsorptionServiceFactory factory = runtime.get(IDMSAbsorptionServiceFactory.class);
		runtime.heavyTasks().submit(HeavyTaskPriority.NORMAL, () -> {
			try {
				factory.create(hostContext).absorb(key.dmsConfigID());
			} catch (Exception e) {
				new OBLogger(DMSManualTriggerCommand.class, hostContext).error("DMS absorption failed for " + key, e);
			} finally {
				// In finally, so a failed absorption does not leave the input blocked for good.
				running.remove(key);
			}
		});
	}
}
