package com.drarotro.easycapture.core.services.logs;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Audit log of a host: each entry is chained to the previous one by a digest. */
public interface ILogService {

	void sendAddLog(Log log);

	void sendPurgeLogService();

	/** Removes the logs dated before this epoch ms; completes with the count. */
	CompletableFuture<Long> sendPurge(long before);

	long getNbLogs(String targetID, String topic, String action, String user, String startDate, String endDate);

	Iterable<Log> getLogs(String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page);

	void checkTreeLogIntegrity(OBUser user, String sessionID) throws OBAlreadyProcessingException;

	/** IllegalArgumentException for an unknown id. */
	boolean checkLogNodeIntegrity(String logID);

	Map<String, List<Log>> getLogFromIdDMSes(List<String> idDMSes);
}
