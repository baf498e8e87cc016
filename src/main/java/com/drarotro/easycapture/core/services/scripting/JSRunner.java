/*
 * evaluate does all the engine work on a worker thread and always returns a result, storing any
 * failure as its error. run only waits, enforces the limit and adds the engine name and elapsed
 * time. Values cross between Java and the script only as JSON text, in both directions.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/** Runs a script on a fresh Nashorn engine without Java access, bindings as JSON globals; stopped after its time limit. */
public final class JSRunner {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * console.log pushes its arguments, joined by spaces, into __logs. Then each top-level key of
	 * the parsed bindings is copied onto the global object, so bindings {a: 1} make a a global.
	 */
	private static final String PRELUDE = "var __logs = []; var console = { log: function() { __logs.push(Array.prototype.slice.call(arguments).map(String).join(' ')); } };"
			+ "(function(b) { for (var k in b) this[k] = b[k]; })(JSON.parse(__bindings));";

	private JSRunner() {
	}

	@SuppressWarnings({"deprecation", "removal"})
	public static ScriptResult run(String script, Map<String, Object> bindings, long timeoutMs) {
		long start = System.currentTimeMillis();
		CompletableFuture<ScriptResult> done = new CompletableFuture<>();
		Thread thread = new Thread(() -> done.complete(evaluate(script, bindings)), "js-script");
		thread.setDaemon(true);
		thread.start();
		ScriptResult result = new ScriptResult();
		try {
			// On timeout the result stays the empty one created above, carrying only the error;
			// the stopped thread never completes done.
			result = done.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			thread.stop();
			result.setError("Script stopped: it ran longer than " + timeoutMs + " ms");
		} catch (Exception e) {
			result.setError(e.getMessage());
		}
		result.setEngine(OBJSEngine.NASHORN.name());
		result.setDuration(System.currentTimeMillis() - start);
		return result;
	}

	private static ScriptResult evaluate(String script, Map<String, Object> bindings) {
		ScriptResult result = new ScriptResult();
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine(new String[] { "--no-java" }, JSRunner.class.getClassLoader(), name -> false);
		try {
			engine.put("__bindings", MAPPER.writeValueAsString(bindings));
			engine.eval(PRELUDE);
			engine.put("__result", engine.eval(script));
			// undefined becomes null so that stringify yields text. A value JSON can not
			// represent, such as a function, gives no string and so a null value.
			Object json = engine.eval("JSON.stringify(__result === undefined ? null : __result)");
			result.setValue(json instanceof String ? MAPPER.readTree((String) json) : null);
		} catch (Exception e) {
			result.setError(e instanceof ScriptException ? e.getMessage() : e.toString());
		}
		// Logs are read even after a failure, so output printed before an error is kept.
		try {
			result.setLogs(Arrays.asList(MAPPER.readValue((String) engine.eval("JSON.stringify(__logs)"), String[].class)));
		} catch (Exception e) {
			// no console output to read
		}
		return result;
	}
}
