/*
 * Play controller for stored logs: integrity checks over the whole log tree or a single node,
 * filtered paged queries, and lookup of logs for a list of IDDMS values. Each action creates an
 * ILogService for the request's host context from the injected factory and returns the service
 * result as JSON. An IllegalArgumentException from the query and node-check calls becomes a 400
 * carrying the serialised exception.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@Singleton
public class WSLogs extends Controller {

	private final ILogServiceFactory logServiceFactory;

	@Inject
	public WSLogs(ILogServiceFactory pLogServiceFactory) {
		this.logServiceFactory = pLogServiceFactory;
	}
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result checkAllLogsIntegrity(Http.Request request) throws OBAlreadyProcessingException {
		// The tree check runs with the calling user and session ID and answers 200 with no body;
		// OBAlreadyProcessingException is not caught and leaves the action.
		this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkTreeLogIntegrity(request.attrs().get(OBAttrs.USER),request.attrs().get(OBAttrs.SESSION_ID));
		return ok();
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getLogs(Http.Request request, String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page) {

		try {
			// The count uses the same filters without limit and page, so the client gets the total
			// next to one page; two service instances are created, one per call.
			long count = this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getNbLogs(targetID, topic, action, user, startDate, endDate);
			Iterable<Log> logs = this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getLogs(targetID, topic, action, user, startDate, endDate, limit, page);
			// The response shape is {"count": n, "items": [log, ...]}, with items in the order the
			// service iterates them.
			ObjectNode resultJSON = Json.newObject();
			resultJSON.put("count", count);
			ArrayNode arrayNode = resultJSON.putArray("items");
			logs.forEach(log -> arrayNode.add(Json.toJson(log)));
			return ok(Json.toJson(resultJSON));

		}catch(IllegalArgumentException e) {
			return badRequest(Json.toJson(e));
		}
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result checkLogIntegrity(Http.Request request,OBObjectID pLogID) {

		try {
			// The node-check result for the given log ID is serialised directly as the body.
			return ok(Json.toJson(this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkLogNodeIntegrity(pLogID.getId())));

		}catch(IllegalArgumentException e) {
			return badRequest(Json.toJson(e));
		}
	}
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
    public Result getLogFromIdDMSes(Http.Request request) {
        JsonNode jsonNode = request.body().asJson();
        if (jsonNode == null) {
            return badRequest("Json body is null");
        }
        // has checks only that the key exists; "IDDMS" must deserialise to a string array, and the
        // answer maps each requested value to its list of logs.
        if (!jsonNode.has("IDDMS")) {
            return badRequest("Missing parameter [IDDMS]");
        }
        String[] idDMSes = Json.fromJson(jsonNode.get("IDDMS"), String[].class);
        ILogService logService = this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        Map<String, List<Log>> logFromIdDMSes = logService.getLogFromIdDMSes(Arrays.asList(idDMSes));
        return ok(Json.toJson(logFromIdDMSes));
    }
}
