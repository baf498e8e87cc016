/*
 * Runs scripts on demand for a client, either as a debug run of raw source or as an index script
 * evaluation for one document. debugScript validates the JSON body, picks the JS engine (GATEWAY
 * by default) and, for that engine, requires gateway ids. It then turns the "type" string into
 * parameters and a scripted object through two switch helpers, which must accept the same type
 * names. evaluateScriptIndex checks its required fields, reads the optional ones as null and
 * delegates to the script service. Both run asynchronously and map a null result to a 500.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.document.builder.script.OBScriptConsistency;
import com.drarotro.easycapture.core.business.document.builder.script.OBScriptExternalData;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.scripts.AccountEntryExportScriptParameters;
import com.drarotro.easycapture.core.model.scripts.DocumentExportScriptParameters;
import com.drarotro.easycapture.core.model.scripts.INTERPRETATION_MODE;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptIndexParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptLabelParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.scripting.IOBScriptedObj;
import com.drarotro.easycapture.core.services.scripting.IScriptService;
import com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSScript extends Controller {

    private final OBLogger logger = new OBLogger(WSScript.class);
    /**
     * Builds a script service per request from the host context; both actions use it only after
     * validation has passed.
     */
    private final IScriptServiceFactory scriptServiceFactory;

    @Inject
    public WSScript(IScriptServiceFactory pScriptServiceFactory) {
        scriptServiceFactory = pScriptServiceFactory;
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> debugScript(Http.Request request) throws OBException {
        final JsonNode json = request.body().asJson();

        // Stays empty unless the engine is GATEWAY, so other engines receive an empty gateway
        // list.
        List<String> idGateway = Collections.emptyList();
        if (json == null) {
            return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
        }

        // The script must be present, non-null and non-empty as text; the same rule holds for
        // "type" below.
        if (!json.hasNonNull("script") || json.get("script").asText().isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [script]"));
        }

        if (!json.hasNonNull("type") || json.get("type").asText().isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [type]"));
        }

        OBJSEngine engine;
        // Absent, null or empty "jsEngine" falls back to GATEWAY; otherwise the text must match an
        // OBJSEngine constant name exactly, case included, as Enum.valueOf throws on any other
        // name.
        if (!json.hasNonNull("jsEngine") || json.get("jsEngine").asText().isEmpty()) {
            engine = OBJSEngine.GATEWAY;
        } else {
            engine = OBJSEngine.valueOf(json.get("jsEngine").textValue());
        }

        // Scripts run on a gateway need at least one gateway id
        if (engine == OBJSEngine.GATEWAY) {
            // Accepts only a non-empty array: JsonNode.isEmpty is true for an empty array and also
            // for scalar values, so a single string id is refused here.
            if (json.get("idGateway") == null || json.get("idGateway").isNull() || json.get("idGateway").isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [idGateway]"));
            }

            idGateway = Lists.newArrayList(Json.fromJson(json.get("idGateway"), String[].class));
            if (idGateway.size() < 1) {
                return CompletableFuture.completedFuture(badRequest("Empty parameter [idGateway]"));
            }
        }
        final String type = json.get("type").textValue();
        final String script = json.get("script").textValue();

        // Parameters are built before the scripted object, so an unknown type throws OBException
        // from buildScriptParameter and leaves the action as an exception rather than a badRequest
        // result.
        final ScriptParameters parameters = buildScriptParameter(type);
        parameters.setUser(request.attrs().get(OBAttrs.USER));
        // Both actions run scripts in CLIENT interpretation mode.
        parameters.setInterpretationMode(INTERPRETATION_MODE.CLIENT);

        final IOBScriptedObj scriptedObj = buildScriptedObject(engine, idGateway, type, script);

        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final IScriptService scriptService = scriptServiceFactory.create(hostContext);
        // HIGH priority is used for these interactive runs; a null evaluation result becomes a 500
        // and any other result is returned as JSON.
        return scriptService.evaluateSourceCode(scriptedObj, parameters, HeavyTaskPriority.HIGH, null)
                .thenApply(r -> r != null ? Action.ok(Json.toJson(r)) : internalServerError());

    }

    /**
     * Both consistency and external-data scripts get their own object types, while the four index,
     * label and export types share a generic object named "Debug Script". Every branch passes 60 *
     * 1000L, which is 60000, as the same long argument.
     */
    private IOBScriptedObj buildScriptedObject(OBJSEngine engine, List<String> idGateway, String type, String script) throws OBException {
        switch (type) {
            case "OBScriptConsistency":
                return new OBScriptConsistency(script, 60 * 1000L, idGateway, engine);
            case "OBScriptExternalData":
                return new OBScriptExternalData(script, 60 * 1000L, idGateway, engine);
            case "ScriptIndex":
            case "ScriptLabel":
            case "ScriptExportAccountEntry":
            case "ScriptExportDocument":
                return new OBScriptedObj("Debug Script", script, 60 * 1000L, idGateway, engine);
            default:
                throw new OBException("Bad value for parameter type. Value = " + type);
        }
    }

    /**
     * Must accept the same type names as buildScriptedObject. Consistency and external-data
     * scripts reuse index parameters, and both export types get a freshly built default
     * GeneralAccountingConfiguration.
     */
    private ScriptParameters buildScriptParameter(String type) throws OBException {
        switch (type) {
            case "ScriptIndex":
            case "OBScriptConsistency":
            case "OBScriptExternalData":
                return new ScriptIndexParameters();
            case "ScriptLabel":
                return new ScriptLabelParameters();
            case "ScriptExportAccountEntry":
                return new AccountEntryExportScriptParameters(new GeneralAccountingConfiguration());
            case "ScriptExportDocument":
                return new DocumentExportScriptParameters(new GeneralAccountingConfiguration());
            default:
                throw new OBException("Bad value for parameter type. Value = " + type);
        }
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> evaluateScriptIndex(Http.Request request) {
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
        } else {
            // These checks reject only absent fields: a present node's toString is its JSON text,
            // which is never empty, so an explicit null passes and textValue later yields null.
            if (json.get("idUnit") == null || json.get("idUnit").toString().isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [idUnit]"));
            }
            if (json.get("parentTemplateID") == null || json.get("parentTemplateID").toString().isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [parentTemplateID]"));
            }
            if (json.get("indexID") == null || json.get("indexID").toString().isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [indexID]"));
            }
            if (json.get("indexes") == null || json.get("indexes").toString().isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [indexes]"));
            }
            if (json.get("documentBeanID") == null || json.get("documentBeanID").toString().isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [documentBeanID]"));
            }

            // asInt also converts numeric text, so "idUnit": "12" becomes 12, while non-numeric
            // text becomes 0.
            final int idUnit = json.get("idUnit").asInt();
            final String documentBeanID = json.get("documentBeanID").textValue();

            final String parentTemplateID = json.get("parentTemplateID").textValue();
            final String indexID = json.get("indexID").textValue();
            final String buyerID;
            // The buyer, third-party and script-name fields are optional and become null when
            // absent.
            if (json.get("buyerID") == null || json.get("buyerID").toString().isEmpty()) {
                buyerID = null;
            } else {
                buyerID = json.get("buyerID").textValue();
            }
            final String thirdPartID;
            if (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) {
                thirdPartID = null;
            } else {
                thirdPartID = json.get("thirdPartID").textValue();
            }
            final String scriptName;
            if (json.get("scriptName") == null || json.get("scriptName").toString().isEmpty()) {
                scriptName = null;
            } else {
                scriptName = json.get("scriptName").textValue();
            }

            // Deserializes the indexes array into a mutable list; a value that is not an array of
            // AIndexInfo makes Json.fromJson throw.
            final List<AIndexInfo> indexes = Lists.newArrayList(Json.fromJson(json.get("indexes"), AIndexInfo[].class));

            logger.debug("Evaluate Script: {} name: {} idUnit: {}", indexID, scriptName, idUnit);

            OBUser user = request.attrs().get(OBAttrs.USER);

            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            IScriptService scriptService = scriptServiceFactory.create(hostContext);
            // A null result from the service becomes a 500; otherwise the result is returned as
            // JSON.
            return scriptService.evaluateScriptIndex(idUnit, buyerID, thirdPartID, parentTemplateID, indexID, scriptName, indexes, documentBeanID, INTERPRETATION_MODE.CLIENT, user)
                    .thenApply(result -> result != null ? ok(Json.toJson(result)) : internalServerError());

        }

    }


}
