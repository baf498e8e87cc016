/*
 * Serves HTTP actions for buyers, buyer OCR configuration, third parts, third-part file import and
 * template sharing. Each action reads the host context, and usually the user, from request
 * attributes, builds the service it needs from an injected factory with that context, and turns
 * the service result into a Play Result. Third-part search has two entry points, path parameters
 * and a JSON body, which fill in defaults and then share one query routine. Single and bulk
 * third-part creation share one edit routine that merges a new third part into a stored one with
 * the same buyer, name and type. Buyer and third-part deletions also write an audit log entry
 * whose text comes from localized messages.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ocr.HostConfigurationOCR;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.Autocomplete.SearchMode;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerConfigurationService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerConfigurationServiceFactory;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.importer.IThirdPartImporterServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import models.request.OBObjectID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Keeps no per-request state: every field is final and set once in the constructor, and each
 * action creates fresh service instances from the factories, so concurrent requests share only the
 * factories and the logger.
 */
public class WSThirdParts extends Controller {

    private final OBLogger logger;
    /**
     * Each factory builds a service bound to the HostContext it is given, so the same factory
     * serves every host; the context always comes from the OB_CONTEXT request attribute.
     */
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final IThirdPartImporterServiceFactory thirdPartImporterServiceFactory;
    private final ILogServiceFactory logServiceFactory;
    private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
    private final IBuyerConfigurationServiceFactory buyerConfigurationServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    /**
     * Guice supplies every factory; the logger is the only field built here rather than injected.
     */
    @Inject
    public WSThirdParts(IBuyerServiceFactory pBuyerServiceFactory, IThirdPartServiceFactory pThirdPartServiceFactory,
                        IThirdPartImporterServiceFactory pThirdPartServiceImporterServiceFactory,
                        ILogServiceFactory pLogServiceFactory,
                        IAssociatedTemplateServiceFactory pIAssociatedTemplateServiceFactory,
                        IBuyerConfigurationServiceFactory buyerConfigurationServiceFactory,
                        IMessagesI18nFactory pMessagesI18nFactory) {
        buyerServiceFactory = pBuyerServiceFactory;
        thirdPartServiceFactory = pThirdPartServiceFactory;
        thirdPartImporterServiceFactory = pThirdPartServiceImporterServiceFactory;
        associatedTemplateServiceFactory = pIAssociatedTemplateServiceFactory;
        logServiceFactory = pLogServiceFactory;
        this.buyerConfigurationServiceFactory = buyerConfigurationServiceFactory;
        messagesI18nFactory = pMessagesI18nFactory;
        logger = new OBLogger(WSThirdParts.class);
    }

    /**
     * Deletes a buyer by id and logs the deletion; returns "OK" on success and a 500 with a
     * message when the buyer is unknown or the data layer fails.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteBuyer(Http.Request request, String id) {
        // Read before the try block so the catch branch can pass the context to the logger.
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        try {
            IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            Buyer buyer = buyerService.getBuyerByID(id);
            // An unknown id gives a 500 rather than a 404, and nothing is removed or logged in
            // that case.
            if (buyer != null) {
                // The buyer is removed before the log entry is written, so the entry can still use
                // the name and id held by the in-memory Buyer object.
                buyerService.removeBuyer(buyer);
                OBUser user = request.attrs().get(OBAttrs.USER);
                ILogService logService = logServiceFactory.create(hostContext);
                IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
                // The log text is the localized message followed by a space and the buyer name;
                // the user attribute is dereferenced here, so it must be set for this action.
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.buyer.delete") + " " + buyer.getName(), Log.ACTION.DELETE, Log.TOPIC.BUYERS, buyer.getIdString(), user.getLogin()));
                return Action.ok("OK");
            }
            return internalServerError("can't find buyer " + id);
        } catch (UnknownHostException | DaoDatabaseException e) {
            logger.error(hostContext, "can't delete buyer " + id, e);
            return internalServerError("can't delete buyer " + id);
        }
    }

    /**
     * A null id gives a 500; any non-null id is passed straight to the service and its result is
     * serialized as it is.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getBuyer(Http.Request request, String id) {
        if (id != null) {
            IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            return Action.ok(Json.toJson(buyerService.getBuyerByID(id)));
        }
        return internalServerError("Impossible to get buyer : " + id);
    }

    /**
     * Returns the OCR configuration the buyer configuration service holds for the given buyer id;
     * the id is passed on unchecked.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getBuyerConfigurationOCR(Http.Request request, String id) {
        IBuyerConfigurationService buyerConfigurationService = buyerConfigurationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        return Action.ok(Json.toJson(buyerConfigurationService.getBuyerConfigurationOCR(id)));
    }

    /**
     * Asks the service to reset the buyer's OCR configuration and answers an empty 200 without
     * checking any outcome.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result resetBuyerConfigurationOCR(Http.Request request, String id) {
        IBuyerConfigurationService buyerConfigurationService = buyerConfigurationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        buyerConfigurationService.resetConfigurationOCR(id);
        return Action.ok();
    }

    /**
     * Expects a JSON body with configurationOCR and buyerID; configurationOCR is checked first, so
     * a body missing both reports only configurationOCR.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result saveBuyerConfigurationOCR(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if ((json.get("configurationOCR") == null || json.get("configurationOCR").toString().isEmpty())) {
                return badRequest("Missing parameter [configurationOCR]");
            } else if (json.get("buyerID") == null || json.get("buyerID").toString().isEmpty()) {
                return badRequest("Missing parameter [buyerID]");
            } else {
                // The nested configurationOCR object is mapped onto HostConfigurationOCR by Play's
                // Jackson mapper; unknown or mistyped fields surface as an exception from
                // fromJson, not as a 400.
                HostConfigurationOCR configurationOCR = Json.fromJson(json.get("configurationOCR"), HostConfigurationOCR.class);
                String buyerID = json.get("buyerID").asText();
                IBuyerConfigurationService buyerConfigurationService = buyerConfigurationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
                buyerConfigurationService.saveBuyerConfigurationOCR(buyerID, configurationOCR);
                return Action.ok();
            }
        }
    }

    /**
     * Accepts any authentication mode and returns only the buyers that the service's
     * getAllBuyers(user) selects for the calling user.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
    public Result getBuyers(Http.Request request) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        JsonNode returnText = Json.toJson(buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAllBuyers(user));
        return Action.ok(returnText);
    }

    /**
     * Same JSON list shape as getBuyers, but the no-argument service call does not take the user
     * into account.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAllBuyers(Http.Request request) {
        JsonNode returnText = Json.toJson(buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAllBuyers());
        return Action.ok(returnText);
    }

    /**
     * The path-parameter form of the search: "_" stands for an omitted value and is mapped to
     * defaults before the shared query routine runs.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getThirdPartGET(Http.Request request, String buyerId, String textToSearch, String nbMax, String searchMode, String pThirdPartType, String page, String pSortField, boolean includeTAE) {
        SearchMode searchModeM = SearchMode.START_WITH;
        // Any value other than "_" goes through SearchMode.valueOf, which throws
        // IllegalArgumentException for an unknown name; unlike the JSON variant, that exception is
        // not caught here.
        if (!"_".equals(searchMode)) {
            searchModeM = SearchMode.valueOf(searchMode);
        }
        // Null, empty or "_" mean no limit and become -1; anything else must be a plain integer or
        // parseInt throws. For example, nbMax "20" with page "_" gives nbMaxI 20 and pageI -1.
        int nbMaxI = nbMax == null || nbMax.isEmpty() || nbMax.equals("_") ? -1 : Integer.parseInt(nbMax);
        int pageI = page == null || page.isEmpty() || page.equals("_") ? -1 : Integer.parseInt(page);

        return getThirdPartResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pThirdPartType, pSortField, includeTAE);
    }

    /**
     * The JSON-body form of the search; absent fields keep the defaults set just below, which
     * differ from the GET form in one place: page defaults to 0 here but -1 there.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getThirdPartJSON(Http.Request request) {
        int nbMaxI = -1;
        int pageI = 0;
        boolean includeTAE = true;
        String buyerId = "_";
        String textToSearch = "_";
        SearchMode searchModeM = SearchMode.START_WITH;
        String pType = "_";
        String pSortField = "_";

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // An empty-string field is treated as absent, so buyerID "" keeps the "_" default.
        if (json.get("buyerID") != null && !json.get("buyerID").asText().equals("")) {
            buyerId = json.get("buyerID").asText();
        }
        if (json.get("textToSearch") != null && !json.get("textToSearch").asText().equals("")) {
            textToSearch = json.get("textToSearch").asText();
        }
        // asInt returns 0 for text that is not a number, so "nbMax": "abc" becomes 0, not the -1
        // default.
        if (json.get("nbMax") != null) {
            nbMaxI = json.get("nbMax").asInt();
        }
        if (json.get("page") != null) {
            pageI = json.get("page").asInt();
        }
        if (json.get("searchMode") != null && !json.get("searchMode").asText().equals("")) {
            // An unrecognized searchMode is swallowed, leaving START_WITH in place instead of
            // failing the request.
            try {
                searchModeM = SearchMode.valueOf(json.get("searchMode").asText());
            } catch (IllegalArgumentException e) {
            }
        }

        if (json.get("type") != null && !json.get("type").asText().equals("")) {
            pType = json.get("type").asText();
        }

        if (json.get("sortField") != null && !json.get("sortField").asText().equals("")) {
            pSortField = json.get("sortField").asText();
        }

        // Absent means true; otherwise asBoolean(true) converts the node, so false or 0 give false
        // and a value it cannot convert, such as "no", falls back to true.
        includeTAE = json.get("includeTAE") == null || json.get("includeTAE").asBoolean(true);

        return getThirdPartResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pType, pSortField, includeTAE);
    }

    /**
     * Runs the third-part query for one buyer and returns {"count": total, "items": [...]}, or a
     * 500 when the buyer id is empty or the user may not access that buyer.
     */
    private Result getThirdPartResult(Http.Request request, int nbMaxI, int pageI, String buyerId, String textToSearch, SearchMode searchModeM, String pType, String pSortField, boolean includeTAE) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);

        // The user attribute must be present, since canAccessBuyer is called on it; the "_"
        // default is non-empty, so it reaches this access check as an ordinary buyer id.
        if (buyerId != null && !buyerId.isEmpty() && user.canAccessBuyer(buyerId)) {
            // The count uses the same filters as the page query but not nbMax, page or sort field,
            // so it reports the total number of matches while items holds only the requested page.
            long count = thirdPartServiceFactory.create(hostContext).countThirdParts(buyerId, textToSearch, searchModeM, pType);
            Iterable<ThirdPart> thirdParts = thirdPartServiceFactory.create(hostContext).getThirdParts(buyerId, textToSearch, nbMaxI, searchModeM, pType, pageI, pSortField);

            ObjectNode resultJSON = Json.newObject();
            resultJSON.put("count", count);
            ArrayNode arrayNode = resultJSON.putArray("items");
            thirdParts.forEach((a) -> {
                // With includeTAE false each returned third part has its template account entry
                // set to null before serialization, which drops that field's value from the JSON.
                if (!includeTAE) {
                    a.getPersonalAccount();
                    a.setTemplateAccountEntry(null);
                }
                arrayNode.add(Json.toJson(a));
            });
            return Action.ok(resultJSON);
        } else {
            return Action.internalServerError("Can't find buyer : " + buyerId);
        }
    }

    /**
     * Looks up one third part by the id wrapped in OBObjectID; a null wrapper and an unknown id
     * both give the same 400 "Can't find thirdpart".
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getThirdPart(Http.Request request, OBObjectID objectID) {
        if (objectID != null) {
            ThirdPart partByID = thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getThirdPartById(objectID.getId());
            if (partByID != null) {
                return Action.ok(Json.toJson(partByID));
            }
        }

        return Action.badRequest("Can't find thirdpart");
    }

    /**
     * Creates or updates a single third part from the JSON body, then returns the saved object or
     * a 500 when the shared edit routine returns null.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result addThirdPart(Http.Request request) {

        ThirdPart wsObject = Json.fromJson(request.body().asJson(), ThirdPart.class);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);

        // The ADD_THIRPART right is checked only for creation, meaning a body with no id; a body
        // that carries an id is an update and skips this check, and so does a request whose user
        // attribute is null.
        if (user != null && !user.canMakeAction(ACTION_RIGHT.ADD_THIRPART) && wsObject.getId() == null) {
            return Action.unauthorized("Unauthorized to create thirdpart");
        }

        ThirdPart result = manageThirdPartEdition(wsObject, hostContext, user);
        if (result != null) {
            return Action.ok(Json.toJson(result));
        } else {
            return Action.internalServerError("Can't add thirdpart");
        }
    }

    /**
     * Replaces a third part's template account entries with the list sent in
     * templateAccountEntryList and returns the updated third part.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result setTemplateAccountEntry(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // An explicit JSON null still passes this presence check, because its node serializes
            // to "null"; fromJson then yields a null array, and the ternary below hands null
            // rather than an empty list to the service.
            if ((json.get("templateAccountEntryList") == null || json.get("templateAccountEntryList").toString().isEmpty())) {
                return badRequest("Missing parameter [templateAccountEntryList]");
            } else if (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) {
                return badRequest("Missing parameter [thirdPartID]");
            } else {
                TemplateAccountEntry[] templateAccountEntries = Json.fromJson(json.get("templateAccountEntryList"), TemplateAccountEntry[].class);
                String thirdPartID = json.get("thirdPartID").asText();
                ThirdPart thirdpart = thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).changeTemplateAccountEntry(thirdPartID, templateAccountEntries != null ? Arrays.asList(templateAccountEntries) : null);
                // A null result from changeTemplateAccountEntry is the only failure signal here
                // and becomes a 500.
                if (thirdpart != null) {
                    return ok(Json.toJson(thirdpart));
                } else {
                    return internalServerError("can't change template account entry");
                }
            }
        }
    }

    /**
     * Imports third parts from an uploaded file sent as multipart form data; buyerID,
     * thirdPartTypeID and deleteThirdPart are required form fields, separator is optional.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result importThirdPart(Http.Request request) throws IOException, OBAlreadyProcessingException {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        String session = request.attrs().get(OBAttrs.SESSION_ID);

        File importFile = null;
        String buyerID;
        String thirdPartTypeID;
        String separator = null;
        boolean deleteThirdPart = false;

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();

        final Map<String, String[]> params = body.asFormUrlEncoded();
        // Form fields arrive as arrays; only the first value of each key is read below.
        if (params == null) {
            return badRequest("Missing parameters");
        }

        if (!params.containsKey("buyerID") || params.get("buyerID") == null || params.get("buyerID")[0] == null) {
            return badRequest("Missing [buyerID] parameter");
        }
        if (!params.containsKey("thirdPartTypeID") || params.get("thirdPartTypeID") == null || params.get("thirdPartTypeID")[0] == null) {
            return badRequest("Missing [thirdPartTypeID] parameter");
        }
        if (!params.containsKey("deleteThirdPart") || params.get("deleteThirdPart") == null || params.get("deleteThirdPart")[0] == null) {
            return badRequest("Missing [deleteThirdPart] parameter");
        }

        if (params.containsKey("separator") && params.get("separator") != null && params.get("separator")[0] != null) {
            separator = params.get("separator")[0];
        }

        // Only the first uploaded file is used; without any file importFile stays null and is
        // still passed to the importer.
        if (body.getFiles() != null && !body.getFiles().isEmpty()) {
            Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = body.getFiles().get(0);

            String fullFileName = filePart.getFilename();
            // The original name only contributes its extension, so "list.csv" gives ".csv" and a
            // name with no extension gives a lone ".".
            String extension = "." + FilenameUtils.getExtension(fullFileName);
            String fileName = context.getDomain() + "_importThirdpart";

            importFile = OBFileUtil.createFileInTempFolder(fileName, extension);
            // The temporary upload is copied to a file named after the host domain, and the true
            // flag lets the copy replace an existing target file.
            filePart.getRef().copyTo(importFile, true);
        }
        buyerID = params.get("buyerID")[0];
        thirdPartTypeID = params.get("thirdPartTypeID")[0];
        // Only "true" or "1", in any letter case, enable deletion, so "TRUE" gives true while
        // "yes" gives false.
        deleteThirdPart = params.get("deleteThirdPart")[0].equalsIgnoreCase("true") || params.get("deleteThirdPart")[0].equalsIgnoreCase("1");
        // Errors from the importer, including OBAlreadyProcessingException and IOException, are
        // not caught here and propagate out of the action; otherwise the response is an empty 200.
        thirdPartImporterServiceFactory.create(context).importThirdPartFromFile(buyerID, thirdPartTypeID, importFile, user, session, separator, deleteThirdPart);

        return ok();
    }

    /**
     * add a list of thirdpart
     *
     * @param request
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result addThirdParts(Http.Request request) {
        // The body must be a JSON array of third parts; each element goes through the same edit
        // routine as a single add.
        ThirdPart[] wsObject = Json.fromJson(request.body().asJson(), ThirdPart[].class);
        OBUser user = request.attrs().get(OBAttrs.USER);

        if (wsObject == null) {
            return badRequest("thirdpart list is null");
        }
        // Unlike addThirdPart, a missing user attribute is rejected with a 400 before any third
        // part is processed.
        if (user == null) {
            return badRequest("Invalid User");
        }

        // Failures are ANDed together without stopping the loop, so every element is still
        // attempted. With three elements where the second has an empty name, the first and third
        // are saved and the response is still a 500.
        boolean saved = true;
        for (ThirdPart thirdPart : wsObject) {
            saved &= manageThirdPartEdition(thirdPart, request.attrs().get(OBAttrs.OB_CONTEXT), user) != null;
        }
        return saved ? Action.ok() : Action.internalServerError("Can't add thirdpart");
    }

    /**
     * Shared by both add actions; returns the object passed to the service, or null when the input
     * has no usable name or when any exception is thrown, in which case the error is logged.
     */
    private ThirdPart manageThirdPartEdition(ThirdPart thirdPart, HostContext pHostContext, OBUser user) {
        try {
            // A null third part, a null name or an empty name is rejected before any service is
            // created.
            if ((thirdPart == null) || (thirdPart.getName() == null || thirdPart.getName().isEmpty())) {
                return null;
            }
            IThirdPartService thirdPartService = thirdPartServiceFactory.create(pHostContext);

            // For a third part with no id, a stored one with the same buyer, name and part type is
            // looked up; if found, the incoming values and personal account are copied onto the
            // stored object, and that object is what gets saved and returned.
            if (thirdPart.getId() == null) {
                ThirdPart oldThirdPart = thirdPartService.getThirdPartsFiltered(thirdPart.getBuyerID(), thirdPart.getName(), thirdPart.getPartType());
                if (oldThirdPart != null) {
                    oldThirdPart.updateValues(thirdPart.getValues());
                    oldThirdPart.setPersonalAccount(thirdPart.getPersonalAccount());
                    thirdPart = oldThirdPart;
                }
            }

            // The buyer is resolved from the third part's buyerID and handed to the service along
            // with the user; the service result itself is not checked, so success here means only
            // that no exception was thrown.
            Buyer pBuyer = buyerServiceFactory.create(pHostContext).getBuyerByID(thirdPart.getBuyerID());
            thirdPartService.addUpdateThirdPart(thirdPart, pBuyer, user);
            return thirdPart;

        } catch (Exception e) {
            logger.error(pHostContext, "addThirdPart: Can't load DAO", e);
            return null;
        }
    }

    /**
     * edit selected buyer
     *
     * @param request
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editBuyerList(Http.Request request) throws OBSimilarObjectException {
        // Requires a buyer object in the body and returns whatever addEditBuyer returns as the 200
        // body; OBSimilarObjectException from the service propagates out of the action.
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("buyer") == null || json.get("buyer").toString().isEmpty()) {
            return badRequest("Missing parameter [buyer]");
        } else {
            Buyer buyer = Json.fromJson(json.get("buyer"), Buyer.class);
            OBUser user = request.attrs().get(OBAttrs.USER);
            return Action.ok(buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).addEditBuyer(buyer, user, request.attrs().get(OBAttrs.SESSION_ID)));
        }
    }

    /**
     * delete selected thirdpart
     *
     * @param request
     * @param pThirdPartID is the thirdpart ID
     * @param deletePermanently whether the thirdpart is deleted permanently
     * @return "OK" if deleted, else "KO"
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteThirdPart(Http.Request request, String pThirdPartID, boolean deletePermanently) {
        // The log and message services are built before the try block, so they exist even when
        // removal fails.
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        ILogService logService = logServiceFactory.create(hostContext);
        IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);

        try {
            IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);
            // The pair holds the removed third part, which may be null, and a success flag; a
            // false flag returns "KO" at once without writing a log entry.
            Pair<ThirdPart, Boolean> result = thirdPartService.removeThirdPart(hostContext, pThirdPartID, deletePermanently);
            if (!result.getValue()) {
                return Action.ok("KO");
            }
            // With a null third part the log text ends in an empty name rather than failing.
            String thirdpartName = result.getKey() != null ? result.getKey().getName() : "";
            // Permanent and non-permanent deletion use different message keys, but both are logged
            // with the DELETE action under the THIRDPART topic.
            if (deletePermanently) {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.delete.finally") + " " + thirdpartName, Log.ACTION.DELETE, Log.TOPIC.THIRDPART, pThirdPartID, user.getLogin()));
            } else {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.delete") + " " + thirdpartName, Log.ACTION.DELETE, Log.TOPIC.THIRDPART, pThirdPartID, user.getLogin()));
            }
            if (result.getValue()) {
                logger.info(hostContext, "third Part " + pThirdPartID + " deleted");
                return Action.ok("OK");
            }
        } catch (UnknownHostException e) {
            logger.error(hostContext, "Can not delete thirdPart " + pThirdPartID, e);
        }
        return Action.ok("KO");
    }

    /**
     * Delete index zones using a template for all the thirdpart of the buyer
     *
     * @param request
     * @param id is the buyer ID
     * @param templateID is the template ID
     * @return "OK" if template changed
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result resetCustomizedIndexZone(Http.Request request, String id, String templateID) {
        // Only the buyer id is validated; templateID is passed as it is, and any false result from
        // the service, or a missing id, becomes a 500.
        OBUser user = request.attrs().get(OBAttrs.USER);
        boolean result = false;

        if (id != null && !id.isEmpty()) {
            result = thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).resetCustomizedIndexZone(templateID, user, id);
        }
        if (result) {
            return Action.ok("OK");
        } else {
            return internalServerError("can't reset thirdPart indexes " + id);
        }
    }

    /**
     * Delete index zones of a thirdpart for the given template
     *
     * @param request
     * @param parentTemplateId is the template ID
     * @param indexID is the index to remove
     * @param buyerID is the buyer ID
     * @param thirdPartID is the thirdpart ID
     * @return "OK" if index deleted
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result resetOneCustomizedIndexZone(Http.Request request, String parentTemplateId, String indexID, String buyerID, Optional<String> thirdPartID) {
        // Parameters are checked in the order buyerID, indexID, parentTemplateId, and only the
        // first one missing is reported.
        OBUser user = request.attrs().get(OBAttrs.USER);
        if (buyerID != null && !buyerID.isEmpty()) {

            if (indexID != null && !indexID.isEmpty()) {

                if (parentTemplateId != null && !parentTemplateId.isEmpty()) {

                    // An empty Optional is passed as a null thirdPartID, which the error text
                    // below treats as the buyer case.
                    boolean result = thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).resetOneCustomizedIndexZone(user, parentTemplateId, indexID, buyerID, thirdPartID.orElse(null));
                    if (result) {
                        return Action.ok("OK");
                    } else {
                        // With no thirdPartID and buyer "b1" the message ends in "of Buyer : b1";
                        // with a thirdPartID it ends in that id.
                        return internalServerError("can't reset thirdPart index " + indexID + " of " + thirdPartID.orElse("Buyer : " + buyerID));
                    }
                } else {
                    return badRequest("Missing parameter [parentTemplateId]");
                }
            } else {
                return badRequest("Missing parameter [indexID]");
            }
        } else {
            return badRequest("Missing parameter [buyerID]");
        }
    }

    /*
    *
    * Call the associated template service to check if the given template id is shared
    * return "true" if the template is shared, else return "false"
    *
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result checkifShared(Http.Request request, String idTemplate) {
        // Answers the plain text "true" or "false" from isShared; a null or empty template id
        // gives a 400.
        if (idTemplate != null && !idTemplate.isEmpty()) {
            return ok(Boolean.toString(associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).isShared(idTemplate)));
        } else {
            return badRequest("idTemplate is null");
        }

    }

    /*
    *   return list of template parent to the thirdpart
    *
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getSharedTemplate(Http.Request request) {
        // Requires thirdPartName, limit and idParentTemplate in the body; templateID is optional
        // and stays null when absent.
        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if (json.get("thirdPartName") == null || json.get("thirdPartName").toString().isEmpty()) {
                return badRequest("Missing parameter [thirdPartName]");
            } else if (json.get("limit") == null || json.get("limit").toString().isEmpty()) {
                return badRequest("Missing parameter [limit]");
            } else if (json.get("idParentTemplate") == null || json.get("idParentTemplate").toString().isEmpty()) {
                return badRequest("Missing parameter [idParentTemplate]");
            } else {
                String templateID = null;
                if (json.get("templateID") != null) {
                    // An explicit JSON null is present as a node, and asText on it gives the
                    // string "null", which is passed on instead of a Java null.
                    templateID = json.get("templateID").asText();
                }
                String thirdpartname = json.get("thirdPartName").asText();
                String idParentTemplate = json.get("idParentTemplate").asText();
                // asInt turns a non-numeric limit such as "ten" into 0.
                int limit = json.get("limit").asInt();
                OBUser user = request.attrs().get(OBAttrs.USER);

                return ok(Json.toJson(associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getSuggestedTemplate(thirdpartname, templateID, idParentTemplate, user, limit)));

            }
        }
    }

    /*
    * use templates service for sharing templates
    *
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result shareTemplates(Http.Request request) {
        // Merges templateToMerge into mainTemplateId through the associated template service and
        // returns the resulting template id as plain text.
        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if (json.get("mainTemplateId") == null || json.get("mainTemplateId").toString().isEmpty()) {
                return badRequest("Missing parameter [mainTemplateId]");
            } else if (json.get("templateToMerge") == null || json.get("templateToMerge").toString().isEmpty()) {
                return badRequest("Missing parameter [templateToMerge]");
            } else {
                String templateToMerge = json.get("templateToMerge").asText();
                String mainTemplateId = json.get("mainTemplateId").asText();

                // Sharing a template with itself is a no-op: the id is returned without calling
                // the service.
                if (templateToMerge.equals(mainTemplateId)) {
                    return ok(mainTemplateId);
                } else {
                    String resultID = associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).shareTemplate(mainTemplateId, templateToMerge);
                    // A null or empty id from the service is treated as failure and becomes a 500.
                    if (resultID != null && !resultID.isEmpty()) {
                        return ok(resultID);
                    } else {
                        return internalServerError("error while sharing templates");
                    }

                }

            }
        }
    }

    /*
    * use templates service for unsharing templates from a thirdpart
    *
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result unshareTemplates(Http.Request request) {
        // Both ids are required; the service result is returned as the 200 body without any
        // further check.
        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) {
                return badRequest("Missing parameter [thirdPartID]");
            } else if (json.get("sharedTemplateID") == null || json.get("sharedTemplateID").toString().isEmpty()) {
                return badRequest("Missing parameter [sharedTemplateID]");
            } else {
                String thirdPartID = json.get("thirdPartID").asText();
                String sharedTemplateID = json.get("sharedTemplateID").asText();
                return ok(associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).unshareTemplate(thirdPartID, sharedTemplateID));

            }
        }
    }

}
