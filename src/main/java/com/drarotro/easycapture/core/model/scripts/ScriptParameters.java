package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.HashMap;
import java.util.Map;

/** The variables bound before a script runs: "user" (login), "mode", and those of the kind of script. */
public abstract class ScriptParameters {

	private OBUser user;
	private INTERPRETATION_MODE interpretationMode = INTERPRETATION_MODE.SERVER;

	public Map<String, Object> bindings() {
		Map<String, Object> bindings = new HashMap<>();
		bindings.put("user", user == null ? null : user.getLogin());
		bindings.put("mode", interpretationMode.name());
		addBindings(bindings);
		return bindings;
	}

	protected abstract void addBindings(Map<String, Object> bindings);

	public void setUser(OBUser user) { this.user = user; }
	public void setInterpretationMode(INTERPRETATION_MODE interpretationMode) { this.interpretationMode = interpretationMode; }
}
