/*
 * Single injected wrapper over Typesafe Config whose getters fall back to a given default.
 */
package com.drarotro.common.utils;

import com.typesafe.config.Config;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the application configuration with defaults.
 */
@Singleton
public class OBConfiguration {

	private final Config config;

	@Inject
	public OBConfiguration(Config config) {
		this.config = config;
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * hasPath is false for a missing key and for one set to null, so both give the default; a
	 * value of the wrong type still throws.
	 */
	public String getString(String key, String defaultValue) {
		return config.hasPath(key) ? config.getString(key) : defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		return config.hasPath(key) ? config.getInt(key) : defaultValue;
	}
}
