package com.drarotro.easycapture.context;

import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.common.utils.progression.ProgressionIndicatorType;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * One tenant of the server: its domain, database, settings and in-memory state.
 */
public class HostContext {

	private final String domain;

	private final MongoDatabase database;

	private final GridFSBucket gridFS;

	private final HostConfiguration hostConfiguration;

	private final Map<String, Object> states = new ConcurrentHashMap<>();

	public HostContext(String domain, MongoDatabase database, HostConfiguration hostConfiguration) {
		this.domain = domain;
		this.database = database;
		this.gridFS = GridFSBuckets.create(database);
		this.hostConfiguration = hostConfiguration;
	}

	public String getDomain() {
		return domain;
	}

	public MongoDatabase getDatabase() {
		return database;
	}

	public GridFSBucket getGridFS() {
		return gridFS;
	}

	public HostConfiguration getHostConfiguration() {
		return hostConfiguration;
	}

	public AuthenticationContext getAuthenticationContext() {
		return getState("authenticationContext", () -> new AuthenticationContext(this));
	}

	public File getTempFolder() {
		File folder = new File(OBFileUtil.getCaptureTempFolder(), domain);
		folder.mkdirs();
		return folder;
	}

	/** Host-wide indicator of a type used as getter (created on first use). */
	public ProgressionIndicator getProgressionIndicatorFromType(ProgressionIndicatorType type) {
		return getState("progression." + type.name(), () -> new ProgressionIndicator(type, null));
	}

	/** Indicator of a session, created on first use when create is true; null otherwise. */
	public ProgressionIndicator getProgressionIndicatorFromSpecificID(String sessionID, boolean create) {
		Map<String, ProgressionIndicator> indicators = getState("progression.sessions", ConcurrentHashMap::new);
		return create ? indicators.computeIfAbsent(sessionID, s -> new ProgressionIndicator(ProgressionIndicatorType.Session, s)) : indicators.get(sessionID);
	}

	public ProgressionIndicator getProgressionIndicatorFromSpecificID(String sessionID) {
		return sessionID == null ? null : getProgressionIndicatorFromSpecificID(sessionID, false);
	}

	/** Drops the indicator of a session, or all session indicators for ProgressionIndicator.ALL_SESSIONS. */
	public void deleteProgressionIndicatorFromSpecificID(String sessionID) {
		Map<String, ProgressionIndicator> indicators = getState("progression.sessions", ConcurrentHashMap::new);
		if (ProgressionIndicator.ALL_SESSIONS.equals(sessionID))
			indicators.clear();
		else
			indicators.remove(sessionID);
	}

	/** Fingerprint of this machine (licence binding): /etc/machine-id, else a hash of host name and hardware addresses. */
	public String getUidcomputer() {
		return getState("uidcomputer", MachineID::get);
	}

	@SuppressWarnings("unchecked")
	public <T> T getState(String key, Supplier<T> creator) {
		return (T) states.computeIfAbsent(key, k -> creator.get());
	}
}
