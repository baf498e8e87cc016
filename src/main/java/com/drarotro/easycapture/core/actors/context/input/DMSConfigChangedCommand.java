package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;

// A DMS config of the host was saved: the DMS input of the host is rebuilt with the new settings.
public class DMSConfigChangedCommand extends RefreshInputCommand {

	public DMSConfigChangedCommand(HostContext hostContext, DMSConfig dmsConfig) {
		super(hostContext);
	}
}
