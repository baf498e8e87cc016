/*
 * Exposes the HTTP actions that let callers configure connections to a document management system
 * (DMS), read its types, folders, users, lists and workflows, map its types onto document types or
 * templates, push documents to it, trigger absorption from it and manage comments stored there.
 * Each action takes the HostContext from the request attributes and hands it to a factory to get a
 * per-call service or DAO. Bodies are parsed as JSON and checked key by key, answering 400 at the
 * first missing key, before Play's Json helper converts them into model objects. Asynchronous
 * service results become Results in a continuation, and saving a config or triggering absorption
 * also sends a command to the capture actor.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.input.DMSConfigChangedCommand;
import com.drarotro.easycapture.core.actors.context.input.dms.DMSInputKey;
import com.drarotro.easycapture.core.actors.context.input.dms.DMSManualTriggerCommand;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.list.DMSListMappingItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.index.display.DisplayBehavior;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Singleton;

import org.apache.pekko.actor.typed.ActorRef;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http.Request;
import play.mvc.Result;

/**
 * One instance serves all requests; its fields are final references to injected collaborators, so
 * calls share only those factories and the actor reference.
 */
@Singleton
public class WSDMS extends Controller {

	private final DMSConfigDAOFactory dmsConfigDAOFactory;
	private final UserDAOFactory userDAOFactory;
	private final IDMSServiceFactory dmsServiceFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IDocumentTypeServiceFactory documentTypeServiceFactory;
	private final IDocumentBeanServiceFactory documentBeanServiceFactory;
	private final IDMSAbsorptionServiceFactory idmsAbsorptionServiceFactory;
	private final OutputConnectorDAOFactory outputConnectorDAOFactory;
	private final BuyerDAOFactory buyerDAOFactory;
	/**
	 * Receives config-change and manual-absorption commands; tell does not wait for a reply, so no
	 * HTTP response waits on the actor's work.
	 */
	private final ActorRef<OBCommand> captureActorSystem;

	/**
	 * Guice supplies every collaborator; the parameter order differs from the field order, so each
	 * assignment must be matched by name rather than position.
	 */
	@Inject
	public WSDMS(DMSConfigDAOFactory pDMSConfigDAOFactory, UserDAOFactory pUserDAOFactory, ITemplateLoaderFactory pTemplateLoaderFactory, IDMSServiceFactory dmsServiceFactory,
				 IDocumentTypeServiceFactory documentTypeServiceFactory, IDocumentBeanServiceFactory pIDocumentBeanServiceFactory,
				 IDMSAbsorptionServiceFactory idmsAbsorptionServiceFactory, OutputConnectorDAOFactory outputConnectorDAOFactory, BuyerDAOFactory buyerDAOFactory, ActorRef<OBCommand> pCaptureActorSystem) {
		this.dmsConfigDAOFactory = pDMSConfigDAOFactory;
		this.userDAOFactory = pUserDAOFactory;
		this.dmsServiceFactory = dmsServiceFactory;
		this.templateLoaderFactory = pTemplateLoaderFactory;
		this.documentTypeServiceFactory = documentTypeServiceFactory;
		this.documentBeanServiceFactory = pIDocumentBeanServiceFactory;
		this.idmsAbsorptionServiceFactory = idmsAbsorptionServiceFactory;
		this.outputConnectorDAOFactory = outputConnectorDAOFactory;
		this.buyerDAOFactory = buyerDAOFactory;
		this.captureActorSystem = pCaptureActorSystem;
	}

	/**
	 * Check connexion with DMS
	 *
	 * @param request (req.body) : Url dms config
	 */
	@OBAuthentication
	public CompletionStage<Result> checkConnexion(Request request) {
		// The attribute is read without a check, so every action assumes authentication has
		// already placed a HostContext under this key.
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		// Play's asJson gives null when the body is not JSON, which the next check turns into a
		// 400.
		JsonNode json = request.body().asJson();

		if (json == null) {
			return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
		}

		// A body without a dmsConfig key sends null to the service; the false flag is passed
		// through unchanged.
		DMSConfig dmsConfig = json.has("dmsConfig") ? Json.fromJson(json.get("dmsConfig"), DMSConfig.class) : null;
		// The boolean from the service decides the status: true gives 200 with a fixed text, false
		// gives 500.
		return dmsServiceFactory.create(hostContext).checkConnexion(dmsConfig, false).thenApplyAsync(
				result -> {
					if (result) {
						return Action.ok("Connexion OK");
					}
					return internalServerError("Connexion Failed");
				});

	}

	/**
	 * Get all possible object type from DMS connection
	 *
	 * @param pDMSConfigID : DMS ID config
	 * @param request
	 */
	@OBAuthentication
	public CompletionStage<Result> getDMSTypes(Request request, final String pDMSConfigID) {
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// The config is looked up by the path id, and an unknown id is answered with 500.
		DMSConfig dmsConf = dmsConfigDAOFactory.create(hostContext).getByID(pDMSConfigID);
		if (dmsConf == null) {
			return CompletableFuture.completedFuture(internalServerError("DMS not configure yet"));
		}
		// The service's type list is serialised as returned, with no filtering here.
		return dmsServiceFactory.create(hostContext).getDMSTypes(dmsConf).thenApplyAsync(dmsTypes -> Action.ok(Json.toJson(dmsTypes)));
	}

	/**
	 * Get the mapping variables of a document type or template
	 *
	 * @param request (req.body) : documentTypeID and/or template
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getTypeVariablesPOST(Request request) {
		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}

		// Either key may be left out; the helper below only rejects the request when neither a
		// type id nor a template is available.
		String idType = json.has("documentTypeID") ? json.get("documentTypeID").asText() : null;
		Template template = json.has("template") ? Json.fromJson(json.get("template"), Template.class) : null;

		return getTypeVariablesDMS(request.attrs().get(OBAttrs.OB_CONTEXT), idType, template);
	}

	/**
	 * Shared by the POST action; an empty idType counts as absent, so a call with only a template
	 * goes through and both values are handed to the service.
	 */
	private Result getTypeVariablesDMS(HostContext hostContext, String idType, Template template) {

		if ((idType == null || idType.isEmpty()) && template == null) {
			return Action.badRequest("Missing parameter idType or template");
		}
		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		if (dmsService == null) {
			return Action.internalServerError("Can't connect with DMS");
		}
		List<DMSMappingVariable> variables = dmsService.getTypeVariables(idType, template);

		// A null list from the service maps to 500, while an empty list is still a 200 with an
		// empty JSON array.
		if (variables == null) {
			return Action.internalServerError("Can't find variables");
		}
		return Action.ok(Json.toJson(variables));
	}

	/**
	 * Get all DMS Config (url,..)
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
	public Result getDMSConfig(Request request) {
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		OBUser user = request.attrs().get(OBAttrs.USER);

		// The branch depends only on whether a user attribute is set: without a user the configs
		// are read from the database in their encrypted form, with one they come from
		// getDmsConfigs.
		IDMSService service = dmsServiceFactory.create(hostContext);
		// Authentication is mandatory here: an anonymous caller gets a 401 before this runs.
		Iterable<DMSConfig> dmsConfigs = user == null ? service.getDmsConfigsCryptedFromDB() : service.getDmsConfigs();
		return Action.ok(Json.toJson(dmsConfigs));
	}

	/**
	 * Get all possible field for mapping a Document Type with a DMS object
	 *
	 * @param dmsConfigID : DMS ID config
	 * @param idType      : Type Object id
	 */
	@OBAuthentication
	public CompletionStage<Result> getDMSMetadatas(Request request, final String dmsConfigID, final String idType) {

		// Only the type id is validated; dmsConfigID goes unchecked to getDmsConfig.
		if (idType == null || idType.isEmpty()) {
			return CompletableFuture.completedFuture(Action.badRequest("Invalid parameter id: " + idType));
		}

		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		IDMSService idmsService = dmsServiceFactory.create(hostContext);

		// The config is resolved synchronously before the asynchronous type lookup starts; a null
		// answer becomes a 500 that echoes the requested id.
		return idmsService.getDMSType(idmsService.getDmsConfig(dmsConfigID), idType).thenApplyAsync(list -> {

					if (list == null) {
						return Action.internalServerError("Can't find metadatas for id: " + idType);
					}

					return Action.ok(Json.toJson(list));
				}
		);
	}


	/**
	 * Build the binding between a DMS type and a document type or template
	 *
	 * @param request
	 */
	@OBAuthentication
	public Result buildNewDMSMapping(Request request) {
		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}

		// toString of a present node is never empty (an empty JSON string prints as two quote
		// characters), so these three checks in practice test that each key is present.
		if (json.get("DMSType") == null || json.get("DMSType").toString().isEmpty()) {
			return badRequest("Missing parameter [DMSType]");
		}

		if (json.get("DocTypeID") == null || json.get("DocTypeID").toString().isEmpty()) {
			return badRequest("Missing parameter [DocTypeID]");
		}

		if (json.get("DMSConfigID") == null || json.get("DMSConfigID").toString().isEmpty()) {
			return badRequest("Missing parameter [DMSConfigID]");
		}

		DMSType pDMSType = Json.fromJson(json.get("DMSType"), DMSType.class);
		// asText(null) yields the text of the id, or null when the key holds JSON null.
		String pDMSConfigID = json.get("DMSConfigID").asText(null);
		Template template = json.has("template") ? Json.fromJson(json.get("template"), Template.class) : null;
		// Defaults to true when the key is absent; when present its value is converted with true
		// as the fallback, so {"containThirdPart": false} gives false and an omitted key gives
		// true.
		boolean containThirdPart = !json.has("containThirdPart") || json.get("containThirdPart").asBoolean(true);
		String docTypeID = json.get("DocTypeID").asText();

		// With all three keys present, this guard only trips when DMSType deserialises to null and
		// the template is missing.
		if (pDMSType == null && (docTypeID == null || template == null)) {
			return badRequest("Expecting Json data");
		}

		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		if (dmsService == null) {
			return internalServerError("Capture DMS Service unavailable");
		}

		// A template in the body selects the template overload, the only one that uses
		// containThirdPart; otherwise the binding is built from the document type id.
		DMSTypeBind dmsTypeBind = template == null
				? dmsService.buildDMSTypeBind(pDMSConfigID, pDMSType, docTypeID)
				: dmsService.buildDMSTypeBind(pDMSConfigID, pDMSType, template, containThirdPart);

		// The binding built by the service is returned to the caller as JSON.
		return Action.ok(Json.toJson(dmsTypeBind));
	}

	/**
	 * Save new DMS config
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result saveDMSConfig(Request request) {

		JsonNode json = request.body().asJson();
		if (json == null || json.toString().isEmpty()) {
			return badRequest("Expecting Json data");
		}
		// Unlike the other actions, the whole body is the config, with no wrapping key.
		DMSConfig dmsConfig = Json.fromJson(json, DMSConfig.class);

		OBUser user = request.attrs().get(OBAttrs.USER);
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		if (dmsConfig == null) {
			return badRequest("Invalid json body");
		}
		boolean result;
		// The requesting user and the config are handed to the service together with the flag
		// true.
		result = dmsServiceFactory.create(hostContext).saveDMSConfig(user, dmsConfig, true);

		// The change command is only sent after a successful save, and the response echoes the
		// config object that was passed to the save.
		if (result)
			captureActorSystem.tell(new DMSConfigChangedCommand(hostContext, dmsConfig));
		return result ? Action.ok(Json.toJson(dmsConfig)) : internalServerError();
	}

	/**
	 * Delete DMS config
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result deleteDMSConfig(Request request, String dmsConfigID) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// A true result gives an empty 200; any false result gives 500 with no body.
		if (dmsServiceFactory.create(hostContext).deleteDMSConfig(user, dmsConfigID)) {
			return Action.ok();
		}
		return internalServerError();
	}

	/**
	 * Send document to DMS (manualy)
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result sendManually(Request request) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}
		if (json.get("idDMS") == null || json.get("idDMS").toString().isEmpty()) {
			return badRequest("Missing parameter [idDMS]");
		}

		if (json.get("idDMSType") == null || json.get("idDMSType").toString().isEmpty()) {
			return badRequest("Missing parameter [idDMSType]");
		}

		if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) {
			return badRequest("Missing parameter [idDocument]");
		}

		if (json.get("values") == null || json.get("values").toString().isEmpty()) {
			return badRequest("Missing parameter [values]");
		}

		String idDMS = json.get("idDMS").asText();
		String idDMSType = json.get("idDMSType").asText();
		String idDocument = json.get("idDocument").asText();

		// values must be a JSON array of metadata values; Arrays.asList wraps that array in a
		// fixed-size list, so entries cannot be added or removed through it.
		DMSMetadataValue[] pValues = Json.fromJson(json.get("values"), DMSMetadataValue[].class);

		List<DMSMetadataValue> pairValues = Arrays.asList(pValues);

		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		if (dmsService == null) {
			return Action.internalServerError("DMS Service unavailable");
		}

		// The callback removes the local document through the bean service, with three false
		// flags; when it runs is left to sendManually. The reply is a fixed 200 "OK" once
		// sendManually returns, with nothing from that call reflected in it.
		dmsService.sendManually(idDMS, idDMSType, idDocument, pairValues, user, () -> {
			documentBeanServiceFactory.create(hostContext).remove(idDocument, false, false, false);
		});

		return Action.ok("OK");
	}

	/**
	 * Get Users from DMS Config
	 *
	 * @param dmsConfigID : DMS ID config
	 * @param request
	 */
	@OBAuthentication
	public CompletionStage<Result> getDMSUsers(Request request, final String dmsConfigID) {
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// getOne only confirms that some DMS config exists; the path id is what selects the config
		// for the user lookup.
		DMSConfig dmsConf = dmsConfigDAOFactory.create(hostContext).getOne();
		if (dmsConf == null) {
			return CompletableFuture.completedFuture(internalServerError("DMS not configure yet"));
		}
		// Both lists are created per request and only filled inside the continuation, so requests
		// never share them.
		var returnedUsers = new ArrayList<DMSUser>();
		var knownUsers = new ArrayList<DMSUser>();
		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		if (dmsService == null) {
			return CompletableFuture.completedFuture(internalServerError("DMS service unavailable"));
		}

		return dmsService.getDMSUsers(dmsConfigID).thenApplyAsync(dmsUsers -> {
			// Local users are loaded after the DMS answers, and only those that are DMSUser
			// instances take part in matching.
			Iterable<OBUser> users = userDAOFactory.create(hostContext).getAll();

			for (OBUser user : users) {
				if (user instanceof DMSUser) {
					knownUsers.add((DMSUser) user);
				}
			}


			for (DMSUser dmsUser : dmsUsers) {
				// A remote user is dropped when a known local DMS user has the same full name and
				// config id, both compared with Objects.equals so nulls match nulls. Example:
				// remote ("A B", cfg1) is dropped if a local DMSUser ("A B", cfg1) exists, but
				// kept if the local one belongs to cfg2.
				if (knownUsers.parallelStream().noneMatch(u -> Objects.equals(u.getFullName(), dmsUser.getFullName()) && Objects.equals(u.getIdDMSConfig(), dmsUser.getIdDMSConfig()))) {
					returnedUsers.add(dmsUser);
				}
			}

			// An empty result, whether the DMS returned nobody or every user is already known, is
			// answered with 500, not an empty list.
			if (returnedUsers.isEmpty()) {
				return internalServerError("No users found");
			}

			return Action.ok(Json.toJson(returnedUsers.toArray(new DMSUser[0])));

		});
	}


	/**
	 * Get data of desired dms folder
	 *
	 * @param idDMSFolder
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> getDMSItems(Request request, final String dmsConfigID, Optional<String> idDMSFolder) throws Exception {

		// A missing config id is answered with 500 rather than 400.
		if (dmsConfigID == null || dmsConfigID.isEmpty()) {
			return CompletableFuture.completedFuture(internalServerError("dmsConfigID can not be empty"));
		}

		IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		String idDMSF = idDMSFolder.orElse("");
		// An empty id or "_" designates the root folder
		DMSFolder dmsFolder = idDMSF.isEmpty() || "_".equals(idDMSF) ?
				idmsService.getDMSRootFolder(dmsConfigID) : new DMSFolder(idDMSF, dmsConfigID);

		// For a non-root id, the folder is built from the id and config id alone, without being
		// fetched first; the flag true is passed through to the content lookup.
		return idmsService.getContentOfDMSFolder(dmsFolder, true).thenApplyAsync(dmsItems -> Action.ok(Json.toJson(dmsItems)));

	}


	/**
	 * Create DMS Folder
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> createDMSFolder(Request request) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		JsonNode json = request.body().asJson();
		DMSFolder pDMSParentFolder = null;
		// The parent is only set when DMSParentFolder is present, and newFolder receives whichever
		// service stage the branch below chooses.
		CompletionStage<? extends DMSItem> newFolder = null;

		if (json == null) {
			return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
		}
		if (json.get("DMSFolder") == null || json.get("DMSFolder").toString().isEmpty()) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [DMSFolder]"));
		}
		// The parent is optional at this point and becomes mandatory only when a new folder is
		// created.
		if (!(json.get("DMSParentFolder") == null || json.get("DMSParentFolder").toString().isEmpty())) {
			pDMSParentFolder = Json.fromJson(json.get("DMSParentFolder"), DMSFolder.class);
		}

		DMSFolder pDMSFolder = Json.fromJson(json.get("DMSFolder"), DMSFolder.class);
		if (pDMSFolder == null) {
			return CompletableFuture.completedFuture(badRequest("Bad parameter [DMSFolder]"));
		}

		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		if (dmsService == null) {
			return CompletableFuture.completedFuture(internalServerError("DMS service unavailable"));
		}

		// A folder that already has a DMS id is renamed, otherwise it is created
		if (pDMSFolder.getIDDMS() == null || pDMSFolder.getIDDMS().isEmpty()) {
			if (pDMSParentFolder == null) {
				// Creation without a parent is a 400, while a rename needs no parent.
				return CompletableFuture.completedFuture(badRequest("Bad parameter [DMSParentFolder]"));
			}
			newFolder = dmsService.createFolder(pDMSParentFolder, pDMSFolder.getName(), user);
		} else {
			newFolder = dmsService.renameDMSItem(pDMSFolder, pDMSFolder.getName(), user);
		}

		// A null stage from the service is reported as 500; otherwise the created or renamed item
		// is returned as JSON once the stage completes.
		if (newFolder != null)
			return newFolder.thenApplyAsync(i -> Action.ok(Json.toJson(i)));

		return CompletableFuture.completedFuture(internalServerError("Fail to create new DMSFolder"));
	}


	/**
	 * Absorb document
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> absorbDocuments(Request request, final String idBuyer) {
		// Only an empty string is rejected; a null idBuyer is passed on to the service as is.
		if (idBuyer != null && idBuyer.isEmpty()) {
			return CompletableFuture.completedFuture(badRequest());
		}

		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		OBUser user = request.attrs().get(OBAttrs.USER);

		return idmsAbsorptionServiceFactory.create(hostContext).getNBDocumentsToAbsorb(idBuyer)
				.thenApplyAsync(docsToAbsorb -> {
					// The service returns a count per key, and a trigger is sent only for positive
					// counts, with the same key used for the DMSInputKey and as the command's
					// second argument. Example: {a:3, b:0} triggers only a.
					docsToAbsorb.entrySet().stream().filter(docToAbsorb -> docToAbsorb.getValue() > 0).forEach(docToAbsorb -> {

						captureActorSystem.tell(new DMSManualTriggerCommand(hostContext, new DMSInputKey(docToAbsorb.getKey()), docToAbsorb.getKey()));

					});

					// The reply sums every count, so {a:3, b:0, c:2} answers "5" and an empty map
					// answers "0". The triggers are sent without waiting, so the number is the
					// documents found, not documents already absorbed.
					Integer absorbedDocuments = docsToAbsorb.values().stream().reduce(Integer::sum).orElse(0);
					// A logger is built per call for this context; a missing user is logged as
					// "NC".
					OBLogger logger = new OBLogger(WSDMS.class, hostContext);
					logger.info("DMS manual absorption trigger for buyer: {}, by user: {}, file found: {}", idBuyer, (user != null ? user.getLogin() : "NC"), absorbedDocuments);
					return ok(Integer.toString(absorbedDocuments));
				});
	}


	/**
	 * Create Output connector from DMS types
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result createOBTypeFromDMSTypes(Request request) {
		JsonNode json = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);
		String sessionID = request.attrs().get(OBAttrs.SESSION_ID);
		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		if (json == null) {
			return badRequest("Expecting Json data");
		}
		// asText(null) turns a JSON null into null, which the check below rejects together with an
		// empty id.
		String dmsConfigID = json.has("dmsConfigID") ? json.get("dmsConfigID").asText(null) : null;
		if (json.get("DMSTypes") == null || json.get("DMSTypes").toString().isEmpty()) {
			return badRequest("Missing parameter [DMSTypes]");
		}
		if (dmsConfigID == null || dmsConfigID.isEmpty()) {
			return badRequest("Missing parameter [dmsConfigID]");
		}

		DMSType[] pDMSTypes = Json.fromJson(json.get("DMSTypes"), DMSType[].class);
		if (pDMSTypes == null) {
			return badRequest("Unparsable parameter [DMSTypes]");
		}

		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		if (dmsService == null) {
			return internalServerError("DMS service unavailable");
		}

		IDocumentTypeService documentTypeService = documentTypeServiceFactory.create(hostContext);

		// Each DMS type gets, in order: a new document type saved with flag false, extractors
		// added from the DMS type by the template loader, a DMS connector saved with
		// documentType.getIdString() as read after that first save, and a second save of the
		// document type with flag true.
		for (DMSType pDMSType : pDMSTypes) {
			DocumentType documentType = new DocumentType(null, pDMSType.getNameType(), null, null, new DisplayBehavior());

			documentTypeService.save(documentType, user, sessionID, false);

			// Add predefined extractors info from the new dms type
			DMSTypeBind dmsTypeBind = templateLoaderFactory.create(hostContext).addExtractorsFromDMSType(pDMSType, documentType);

			// Buyer ids are reloaded on every iteration, and every buyer's id is attached to each
			// new connector.
			List<String> buyerIds = Streams.stream(buyerDAOFactory.create(hostContext).getAll()).map(OBRecordableObject::getIdString).collect(Collectors.toList());

			// Create DMS output from DMS Types
			DMSConnector dmsConnector =
					new DMSConnector(pDMSType.getNameType(), true, 0, buyerIds, documentType.getIdString(), OutputTrigger.AFTER_VIDEOCODAGE, Collections.emptyList(), dmsConfigID, dmsTypeBind);

			outputConnectorDAOFactory.create(hostContext).save(dmsConnector);

			documentTypeService.save(documentType, user, sessionID, true);


		}
		return ok();
	}

	/**
	 * get dms workflow and associated steps
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> getDMSWorkflow(Request request) {

		IDMSService dmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		// Workflows are fetched from the context's service and serialised unchanged.
		return dmsService.getWorkflows().thenApplyAsync(workflows -> ok(Json.toJson(workflows)));

	}

	/**
	 * get comments from a document
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> getComments(Request request, String idDocument, String idDMS) {
		// Check if parameter idDocument is not null
		if (idDocument == null) {
			return CompletableFuture.completedFuture(badRequest("Invalid argument docID"));
		}
		// Check if parameter idDMS (output id) is not null
		if (idDMS == null) {
			return CompletableFuture.completedFuture(badRequest("Invalid argument idDMS"));
		}

		var hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// Get document
		var doc = documentBeanServiceFactory.create(hostContext).getDocById(idDocument);
		// An unknown document gives 500 with no body, before the DMS is contacted.
		if (doc == null) {
			return CompletableFuture.completedFuture(internalServerError());
		}

		return dmsServiceFactory.create(hostContext).getDMSCommentsFromDocument(doc, idDMS).thenApplyAsync(dmsComments -> {

			// DMS comments come first; when the caller is a DMS user and the document has outputs,
			// the waiting comments stored on the document for that user's config id are appended
			// after them. The user is read from the captured request inside the continuation.
			Stream<DMSComment> streamComments = dmsComments.stream();
			OBUser user = request.attrs().get(OBAttrs.USER);
			if (user instanceof DMSUser && doc.getDocumentOutputs() != null) {
				DMSUser dmsUser = (DMSUser) user;
				List<DMSComment> docComments = doc.getDocumentOutputs().getWaitingComments(dmsUser.getIdDMSConfig());
				if (docComments != null) {
					streamComments = Stream.concat(streamComments, docComments.stream());
				}
			}

			return ok(Json.toJson(streamComments.collect(Collectors.toList())));
		});
	}

	/**
	 * Save comment
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result saveComment(Request request) {
		JsonNode json = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);

		// Only DMS users may write comments; the casts to DMSUser further down rely on this check
		// coming first.
		if (!(user instanceof DMSUser)) {
			return forbidden("You're not authorized to edit comment on DMS");
		}
		if (json == null) {
			return badRequest("Expecting Json data");
		}
		if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) {
			return badRequest("Missing parameter [idDocument]");
		}
		if (json.get("dmsComment") == null || json.get("dmsComment").toString().isEmpty()) {
			return badRequest("Missing parameter [dmsComment]");
		}
		if (json.get("dmsConfigID") == null || json.get("dmsConfigID").toString().isEmpty()) {
			return badRequest("Missing parameter [dmsConfigID]");
		}

		String idDocument = json.get("idDocument").asText();
		String dmsConfigID = json.get("dmsConfigID").asText();
		// idTask is optional and stays null when the key is absent.
		String idTask = json.get("idTask") == null || json.get("idTask").toString().isEmpty() ? null : json.get("idTask").asText();

		DMSComment pDMSComment = Json.fromJson(json.get("dmsComment"), DMSComment.class);
		if (pDMSComment == null) {
			return badRequest("cannot add null comment");
		}

		IDMSService dmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		if (dmsService == null) {
			return internalServerError();
		}
		// The config is resolved once and used by both the add and the edit branch.
		DMSConfig dmsConfig = dmsService.getDmsConfig(dmsConfigID);
		// If comment not already added to DMS
		if (pDMSComment.getId() <= 0) {
			// addNewComment reports an HTTP status code: 200 and 201 both count as success, 403
			// and 401 are both answered with 403, and any other code gives 500. Example: 201 gives
			// 200, 401 gives 403.
			int result = dmsService.addNewComment(dmsConfig, idDocument, pDMSComment, (DMSUser) user, idTask);
			if (result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_CREATED) {
				return ok();
			} else if (result == HttpURLConnection.HTTP_FORBIDDEN) {
				return forbidden();
			} else if (result == HttpURLConnection.HTTP_UNAUTHORIZED) {
				return forbidden();
			} else {
				return internalServerError();
			}
		} else {
			// A comment with a positive id is edited in place, and the boolean maps to 200 or 500.
			boolean result = dmsService.editComment(dmsConfig, pDMSComment, (DMSUser) user);
			if (result) {
				return ok();
			} else {
				return internalServerError();
			}
		}


	}

	/**
	 * Delete comment
	 *
	 * @param request
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result deleteComment(Request request) {
		JsonNode json = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);

		// As for saving, only DMS users may delete, which the later cast relies on.
		if (!(user instanceof DMSUser)) {
			return forbidden("You're not authorized to delete comment on DMS");
		}
		if (json == null) {
			return badRequest("Expecting Json data");
		}
		if (json.get("ids") == null || json.get("ids").toString().isEmpty()) {
			return badRequest("Missing parameter [ids]");
		}

		if (json.get("dmsConfigID") == null || json.get("dmsConfigID").toString().isEmpty()) {
			return badRequest("Missing parameter [dmsConfigID]");
		}

		String dmsConfigID = json.get("dmsConfigID").asText();

		// ids must be a JSON array of strings; it is copied into a mutable list, and one boolean
		// from the service covers the whole batch.
		String[] ids = Json.fromJson(json.get("ids"), String[].class);
		if (ids == null) {
			return badRequest("cannot delete null comment");
		}

		IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		if (idmsService != null) {
			boolean result = idmsService.deleteDMSComments(idmsService.getDmsConfig(dmsConfigID), Lists.newArrayList(ids), (DMSUser) user);
			if (result) {
				return ok();
			} else {
				return internalServerError();
			}
		} else {
			return internalServerError();
		}
	}

	/**
	 * Validate task from extern input
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result validateDMSTask(Request request) {

		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}


		if (json.get("dmsTaskValidation") == null || json.get("dmsTaskValidation").toString().isEmpty()) {
			return badRequest("Missing parameter [dmsTaskValidation]");
		}

		OBUser user = request.attrs().get(OBAttrs.USER);
		// The body value is deserialised and handed with the user to the service; a null answer
		// gives 500 and any other answer is returned as JSON.
		DMSTaskValidation dmsTaskValidation = Json.fromJson(json.get("dmsTaskValidation"), DMSTaskValidation.class);

		IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		if (idmsService != null) {
			DMSTaskValidation result = idmsService.handleExternTaskValidation(user, dmsTaskValidation);
			if (result != null) {
				return Action.ok(Json.toJson(result));
			}
			return internalServerError("Cannot handle task validation");
		} else {
			return internalServerError("DMS service unavailable");
		}

	}

	/**
	 * Get DMSList from a DMS_CONFIG
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDMSList(Request request, final String dmsConfigID) {
		IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

		// The config is resolved from the path id and the service's lists for it are returned as
		// JSON, with the flag false passed through.
		return Action.ok(Json.toJson(idmsService.getDMSLists(idmsService.getDmsConfig(dmsConfigID), false)));
	}

	/**
	 * Get captures items from DMSSERVICE
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDMSCaptureItems(Request request) {
		// Capture items come straight from the service for the current context.
		return Action.ok(Json.toJson(dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getCaptureItems()));
	}

	/**
	 * Synchronize DMSLists
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result synchronizeDMSList(Request request) throws OBAlreadyProcessingException {
		JsonNode json = request.body().asJson();
		List<DMSListMappingItem> listMappingItems = null;
		boolean deleteOldValues = false;
		OBUser user = request.attrs().get(OBAttrs.USER);
		String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

		if (json == null) {
			return badRequest("Expecting Json data");
		}
		if (json.get("dmsConfigID") == null || json.get("dmsConfigID").toString().isEmpty()) {
			return badRequest("Missing parameter [dmsConfigID]");
		}

		String dmsConfigID = json.get("dmsConfigID").asText();
		// deleteOldValues is true only when the key is present and reads as true; otherwise it
		// stays false.
		deleteOldValues = json.get("deleteOldValues") != null && json.get("deleteOldValues").asBoolean(false);

		// listMappingItems stays null when the key is absent, and that null is passed on to
		// synchronizeList.
		if (json.get("listMappingItems") != null) {
			listMappingItems = Arrays.asList(Json.fromJson(json.get("listMappingItems"), DMSListMappingItem[].class));
		}

		IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		// The action declares OBAlreadyProcessingException and does not catch it, so if thrown
		// here it leaves the action instead of becoming a Result; a normal return gives an empty
		// 200.
		idmsService.synchronizeList(idmsService.getDmsConfig(dmsConfigID), listMappingItems, deleteOldValues, user, sessionID);
		return Action.ok();
	}
}
