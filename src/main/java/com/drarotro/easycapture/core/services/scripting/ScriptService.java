/*
 * Runs a scripted object either on a connected gateway or on the server's engine, and returns a
 * future ScriptResult. evaluateSourceCode is the single entry point: it merges the extra bindings
 * into the parameters' bindings and then branches on the object's engine. For GATEWAY, the
 * bindings go as JSON to the first connected gateway the object allows. Otherwise a
 * ScriptTaskCommand carries a JSRunner call to the capture actor, which queues it on the
 * heavy-task workers. evaluateScriptIndex resolves a document's template, index extractor and
 * script, builds index parameters and a document binding, and then calls evaluateSourceCode at
 * high priority.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayRegistry;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.scripts.INTERPRETATION_MODE;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptIndexParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeoutException;

import org.apache.pekko.actor.typed.ActorRef;

import play.libs.Json;

public class ScriptService implements IScriptService {

	/**
	 * Added to the script's timeout to bound the wait for a gateway answer, so a script with
	 * timeout 10000 waits up to 15000 ms.
	 */
	private static final long GATEWAY_MARGIN_MS = 5000L;

	private final HostContext hostContext;
	private final ActorRef<OBCommand> captureActor;
	private final IDocumentBeanServiceFactory documentBeanServiceFactory;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;

	@Inject
	public ScriptService(@Assisted HostContext hostContext, ActorRef<OBCommand> captureActor, IDocumentBeanServiceFactory documentBeanServiceFactory,
			IBuyerServiceFactory buyerServiceFactory, IThirdPartServiceFactory thirdPartServiceFactory, IAssociatedTemplateServiceFactory associatedTemplateServiceFactory) {
		this.hostContext = hostContext;
		this.captureActor = captureActor;
		this.documentBeanServiceFactory = documentBeanServiceFactory;
		this.buyerServiceFactory = buyerServiceFactory;
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.associatedTemplateServiceFactory = associatedTemplateServiceFactory;
	}

	@Override
	public CompletionStage<ScriptResult> evaluateSourceCode(IOBScriptedObj scriptedObj, ScriptParameters parameters, HeavyTaskPriority priority,
			Map<String, Object> extraBindings) {
		// The extra bindings are written into the map that bindings() returns, so on a shared key
		// the extra value wins; a null extraBindings adds nothing.
		Map<String, Object> bindings = parameters.bindings();
		if (extraBindings != null) {
			bindings.putAll(extraBindings);
		}
		if (scriptedObj.getJsEngine() == OBJSEngine.GATEWAY) {
			return onGateway(scriptedObj, bindings);
		}
		CompletableFuture<ScriptResult> result = new CompletableFuture<>();
		// ScriptTaskCommand.execute submits this runnable to the heavy-task workers at the given
		// priority; the caller gets the future at once, and it completes with JSRunner's result
		// once the runnable has run.
		captureActor.tell(new ScriptTaskCommand(priority, () -> result.complete(JSRunner.run(scriptedObj.getScript(), bindings, scriptedObj.getTimeout()))));
		return result;
	}

	private CompletionStage<ScriptResult> onGateway(IOBScriptedObj scriptedObj, Map<String, Object> bindings) {
		// With no allowed list nothing can match, which ends in the "None of the gateways [] is
		// connected" error result.
		List<String> wanted = scriptedObj.getIdGateway() == null ? List.of() : scriptedObj.getIdGateway();
		// The pick is the first connected gateway in registry order whose id is allowed, not the
		// first id of the allowed list.
		String gatewayID = GatewayRegistry.of(hostContext).getGateways().stream().map(g -> g.getId()).filter(wanted::contains).findFirst().orElse(null);
		if (gatewayID == null) {
			return CompletableFuture.completedFuture(error("None of the gateways " + wanted + " is connected", ""));
		}
		ObjectNode request = Json.newObject();
		request.put("type", "script");
		request.put("name", scriptedObj.getName());
		request.put("script", scriptedObj.getScript());
		request.put("timeout", scriptedObj.getTimeout());
		request.set("bindings", Json.toJson(bindings));
		long start = System.currentTimeMillis();
		// The wait is the script's timeout, taken as milliseconds, plus GATEWAY_MARGIN_MS.
		return GatewayRegistry.of(hostContext).request(gatewayID, request, Duration.ofMillis(scriptedObj.getTimeout() + GATEWAY_MARGIN_MS))
				.handle((answer, failure) -> {
					if (failure != null) {
						// The failure may arrive wrapped, so its cause is used when present; a
						// TimeoutException becomes a "no answer in time" message, and any other
						// failure keeps the cause's own message.
						Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
						return error(cause instanceof TimeoutException ? "No answer of gateway " + gatewayID + " in time" : cause.getMessage(), ":" + gatewayID);
					}
					ScriptResult result = Json.fromJson(answer, ScriptResult.class);
					// The engine label names the gateway, for example "GATEWAY:gw1". The duration
					// counts from before the request was sent, so it includes the round trip.
					result.setEngine(OBJSEngine.GATEWAY + ":" + gatewayID);
					result.setDuration(System.currentTimeMillis() - start);
					return result;
				});
	}

	/**
	 * Builds a gateway error result whose engine label is "GATEWAY" plus the suffix; the suffix is
	 * empty when no gateway was chosen, and ":" plus the gateway id otherwise.
	 */
	private static ScriptResult error(String message, String suffix) {
		ScriptResult result = new ScriptResult();
		result.setEngine(OBJSEngine.GATEWAY + suffix);
		result.setError(message);
		return result;
	}

	@Override
	public CompletionStage<ScriptResult> evaluateScriptIndex(int idUnit, String buyerID, String thirdPartID, String parentTemplateID, String indexID,
			String scriptName, List<AIndexInfo> indexes, String documentBeanID, INTERPRETATION_MODE mode, OBUser user) {
		// A missing document, template, extractor or script each end in a future completed with
		// null, not in an error result.
		DocumentBean bean = documentBeanServiceFactory.create(hostContext).getDocById(documentBeanID);
		if (bean == null) {
			return CompletableFuture.completedFuture(null);
		}
		// Explicit buyer and third-party IDs take precedence over the ones recorded on the
		// document.
		Buyer buyer = buyerID != null ? buyerServiceFactory.create(hostContext).getBuyerByID(buyerID) : bean.getBuyer();
		ThirdPart thirdPart = thirdPartID != null ? thirdPartServiceFactory.create(hostContext).getThirdPartById(thirdPartID) : bean.getThirdPart();
		Template template = associatedTemplateServiceFactory.create(hostContext).loadTemplate(parentTemplateID, buyer, thirdPart);
		DocIndexExtractorImpl extractor = template == null ? null : template.extractor(indexID);
		// A null scriptName selects the first script of the index's extractor.
		OBScriptedObj script = extractor == null ? null
				: extractor.getScripts().stream().filter(s -> scriptName == null || Objects.equals(scriptName, s.getName())).findFirst().orElse(null);
		if (script == null) {
			return CompletableFuture.completedFuture(null);
		}
		Map<String, Object> values = new HashMap<>();
		// Index values are keyed by index ID. Null entries and entries without an ID are skipped,
		// and a repeated ID keeps the last value.
		indexes.stream().filter(i -> i != null && i.getIndexID() != null).forEach(i -> values.put(i.getIndexID(), i.value()));
		ScriptIndexParameters parameters = new ScriptIndexParameters(values, indexID, idUnit, buyer != null ? buyer.getIdString() : null,
				thirdPart != null ? thirdPart.getIdString() : null);
		parameters.setUser(user);
		parameters.setInterpretationMode(mode);
		// Handed to the script as the "document" binding, holding the document's id, document type
		// and template ID.
		Map<String, Object> document = new HashMap<>();
		document.put("id", documentBeanID);
		document.put("documentType", bean.getDocumentType());
		document.put("templateID", bean.getTemplateID());
		return evaluateSourceCode(script, parameters, HeavyTaskPriority.HIGH, Map.of("document", document));
	}
}
