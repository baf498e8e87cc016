/*
 * Lists the application parts from which reinterpretation is allowed; by default every
 * APPLICATION_PART, in a mutable list that a configuration can replace.
 */
package com.drarotro.easycapture.context.configuration;

import com.drarotro.easycapture.core.model.general.APPLICATION_PART;

import java.util.ArrayList;
import java.util.List;

/** Settings of the interpretation engine of a host. */
public class HostConfigurationOBEngine {
	private List<APPLICATION_PART> reinterpretFromContexts = new ArrayList<>(List.of(APPLICATION_PART.values()));

	public List<APPLICATION_PART> getReinterpretFromContexts() {
		return reinterpretFromContexts;
	}

	public void setReinterpretFromContexts(List<APPLICATION_PART> reinterpretFromContexts) {
		this.reinterpretFromContexts = reinterpretFromContexts;
	}

	public boolean canReinterpretFromContext(APPLICATION_PART part) {
		// A null or empty list allows none.
		return reinterpretFromContexts != null && reinterpretFromContexts.contains(part);
	}
}
