/*
 * Mutable bean returned for a script run: value, log lines, error text, engine name and duration.
 * Jackson reads and writes it through getters and setters, ignoring unknown properties.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** Outcome of a script (error null on success). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptResult {

	private Object value;
	/**
	 * Starts empty, so a result with no logs still serializes a list rather than null.
	 */
	private List<String> logs = new ArrayList<>();
	private String error;
	private String engine;
	private long duration;

	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
	public List<String> getLogs() { return logs; }
	public void setLogs(List<String> logs) { this.logs = logs; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
	public String getEngine() { return engine; }
	public void setEngine(String engine) { this.engine = engine; }
	public long getDuration() { return duration; }
	public void setDuration(long duration) { this.duration = duration; }
}
