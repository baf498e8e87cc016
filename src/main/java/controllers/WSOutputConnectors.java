/*
 * Serves HTTP actions for output connectors and export template variables, each guarded by
 * bearer-token authentication. Every action reads the host context from the request attributes and
 * asks one of the two injected factories for a service bound to that context. The controller keeps
 * no state between requests beyond the factories. Results are serialized to JSON, and the write
 * actions also pass the authenticated user to the service.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.model.connectors.output.AOutputConnector;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.connectors.IOutputConnectorServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.List;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSOutputConnectors extends Controller {

    /**
     * Builds a connector service per request from the request's host context; used by every action
     * except getMustacheVariables.
     */
    private final IOutputConnectorServiceFactory connectorServiceFactory;
    /**
     * Builds the template loader that getMustacheVariables reads its variable lists from.
     */
    private final ITemplateLoaderFactory templateLoaderFactory;

    @Inject
    public WSOutputConnectors(IOutputConnectorServiceFactory pConnectorServiceFactory, ITemplateLoaderFactory pTemplateLoaderFactory) {
        this.connectorServiceFactory = pConnectorServiceFactory;
        this.templateLoaderFactory = pTemplateLoaderFactory;
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getConnectors(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return Action.ok(Json.toJson(connectorServiceFactory.create(hostContext).getAllConnectors()));
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result saveConnector(Http.Request request) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        JsonNode json = request.body().asJson();
        // A missing or non-JSON body gives a 400 before any service is built.
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // The abstract connector type is the target, so the JSON must carry whatever lets
            // Jackson pick the concrete subclass.
            AOutputConnector pConnector = Json.fromJson(json, AOutputConnector.class);
            connectorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).saveConnector(pConnector, user);
            // The response serializes the same instance that was handed to saveConnector, so it
            // shows that object's state after the save call.
            return Action.ok(Json.toJson(pConnector));
        }
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result delete(Http.Request request, OBObjectID connectorID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        // The service's boolean decides the status: false becomes a 500 with no body, not a 404.
        if (connectorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).delete(connectorID.getId(), user)) {
            return Action.ok();
        } else {
            return internalServerError();
        }
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getVariables(Http.Request request, OBObjectID documentTypeID) {
        return Action.ok(Json.toJson(connectorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getVariables(documentTypeID.getId())));
    }


    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getMustacheVariables(Http.Request request) {
        ITemplateLoader templateLoader = templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        // Common variables come first and the accounting environment variables are appended to
        // that same returned list, so the JSON lists both groups in that order.
        List<ExportVariableModel> listVariables = templateLoader.getCommonVariablesToExport();
        listVariables.addAll(templateLoader.getAccountingEnvironmentVariables());
        return Action.ok(Json.toJson(listVariables));
    }
}
