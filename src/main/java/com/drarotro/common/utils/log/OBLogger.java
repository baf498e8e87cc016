/*
 * Wraps an SLF4J logger named after a class, adds an optional marker built from an OBMarkerContext
 * name, and prefixes each message with "[domain] " of a host context. The varargs and Throwable
 * methods use the context given at construction, while the overloads taking a HostContext use that
 * one instead and pass no arguments, so any {} placeholder in their message is logged as written.
 */
package com.drarotro.common.utils.log;

import com.drarotro.easycapture.context.HostContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Logger that prefixes each line with the domain of its host context and tags it with a marker.
 */
public class OBLogger {

	private final Logger logger;

	private final HostContext hostContext;

	private final Marker marker;

	public OBLogger(Class<?> clazz) {
		this(clazz, null, null);
	}

	public OBLogger(Class<?> clazz, HostContext hostContext) {
		this(clazz, hostContext, null);
	}

	public OBLogger(Class<?> clazz, HostContext hostContext, OBMarkerContext markerContext) {
		this.logger = LoggerFactory.getLogger(clazz);
		this.hostContext = hostContext;
		// MarkerFactory returns the same marker for the same name, so loggers built with one
		// OBMarkerContext share it; without a context the marker is null.
		this.marker = markerContext == null ? null : MarkerFactory.getMarker(markerContext.name());
	}

	private String prefix(HostContext context, String message) {
		// Domain "acme.local" and "Started" give "[acme.local] Started"; a null context leaves the
		// message unchanged.
		return context == null ? message : "[" + context.getDomain() + "] " + message;
	}

	public void debug(String message, Object... args) {
		logger.debug(marker, prefix(hostContext, message), args);
	}

	public void info(String message, Object... args) {
		logger.info(marker, prefix(hostContext, message), args);
	}

	public void warn(String message, Object... args) {
		logger.warn(marker, prefix(hostContext, message), args);
	}

	public void error(String message, Throwable throwable) {
		logger.error(marker, prefix(hostContext, message), throwable);
	}

	public void debug(HostContext context, String message) {
		logger.debug(marker, prefix(context, message));
	}

	public void info(HostContext context, String message) {
		logger.info(marker, prefix(context, message));
	}

	public void warn(HostContext context, String message) {
		logger.warn(marker, prefix(context, message));
	}

	public void warn(HostContext context, String message, Throwable throwable) {
		logger.warn(marker, prefix(context, message), throwable);
	}

	public void error(HostContext context, String message) {
		logger.error(marker, prefix(context, message));
	}

	public void error(HostContext context, String message, Throwable throwable) {
		logger.error(marker, prefix(context, message), throwable);
	}
}
