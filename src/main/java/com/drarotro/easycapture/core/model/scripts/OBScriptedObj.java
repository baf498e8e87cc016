/*
 * Mutable script definition exposed through IOBScriptedObj and read from JSON, ignoring unknown
 * properties. The no-argument constructor keeps the defaults below; the full constructor stores
 * every argument as given, null included.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.services.scripting.IOBScriptedObj;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** A named script with its time limit (ms), engine and, for GATEWAY, the gateways that may run it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OBScriptedObj implements IOBScriptedObj {

	private String name;
	private String script;
	/**
	 * Defaults to 60000 ms, one minute, when no limit is set.
	 */
	private long timeout = 60000L;
	/**
	 * Starts empty; a list passed to the constructor or the setter is stored itself, not copied.
	 */
	private List<String> idGateway = new ArrayList<>();
	/**
	 * Scripts use NASHORN unless another engine is set.
	 */
	private OBJSEngine jsEngine = OBJSEngine.NASHORN;

	public OBScriptedObj() {
	}

	public OBScriptedObj(String name, String script, long timeout, List<String> idGateway, OBJSEngine jsEngine) {
		this.name = name;
		this.script = script;
		this.timeout = timeout;
		this.idGateway = idGateway;
		this.jsEngine = jsEngine;
	}

	@Override
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	@Override
	public String getScript() { return script; }
	public void setScript(String script) { this.script = script; }
	@Override
	public long getTimeout() { return timeout; }
	public void setTimeout(long timeout) { this.timeout = timeout; }
	@Override
	public List<String> getIdGateway() { return idGateway; }
	public void setIdGateway(List<String> idGateway) { this.idGateway = idGateway; }
	@Override
	public OBJSEngine getJsEngine() { return jsEngine; }
	@Override
	public void setJsEngine(OBJSEngine jsEngine) { this.jsEngine = jsEngine; }
}
