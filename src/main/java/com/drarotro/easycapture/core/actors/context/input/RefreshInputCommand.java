/*
 * Decides on the actor thread whether the host has any DMS config with input. If none, it sends a
 * one-shot no-op under the DMS_INPUT id. Otherwise it sends a repeating schedule that starts at
 * once and, on each run, sends one DMSManualTriggerCommand per such config.
 */
package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.input.dms.DMSInputKey;
import com.drarotro.easycapture.core.actors.context.input.dms.DMSManualTriggerCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.actors.scheduled.command.ScheduledCommand;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;

import java.time.Duration;

import org.apache.pekko.actor.typed.ActorRef;

// (Re)starts the DMS input of a host: its DMS input folders are absorbed every dms.input.intervalseconds.
public class RefreshInputCommand implements ExecutableCommand {

	private final HostContext hostContext;

	public RefreshInputCommand(HostContext hostContext) {
		this.hostContext = hostContext;
	}

	@Override
	public void execute(CaptureRuntime runtime) {
		// The DAO is built once and kept by the repeating task; each run queries withInput()
		// again, so configs added later are picked up without a refresh.
		DMSConfigDAO dao = runtime.get(DMSConfigDAOFactory.class).create(hostContext);
		ActorRef<OBCommand> self = runtime.self();
		if (dao.withInput().first() == null) {
			// Replaces (so stops) the polling started by an earlier refresh
			self.tell(new ScheduledCommand(hostContext, ScheduledID.DMS_INPUT, Duration.ZERO, () -> {
			}));
			return;
		}
		// Seconds come from configuration, 300 when unset, so by default each config is triggered
		// every five minutes.
		Duration interval = Duration.ofSeconds(runtime.get(OBConfiguration.class).getInt("dms.input.intervalseconds", 300));
		self.tell(new RepeatScheduledCommand(hostContext, ScheduledID.DMS_INPUT, Duration.ZERO, interval,
				() -> dao.withInput().forEach(c -> self.tell(new DMSManualTriggerCommand(hostContext, new DMSInputKey(c.getIdString()), c.getIdString()))), false));
	}
}
