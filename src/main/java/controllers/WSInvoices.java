/*
 * Serves the invoice document HTTP endpoints of a Play application, all behind bearer-token
 * authentication: filtered and by-ID listing, export listing, reading one document, locking and
 * unlocking, saving zone customizations, and validating or saving a document. Each handler reads
 * the user and the HostContext from request attributes and builds its services through an injected
 * factory's create(hostContext). Results are returned as JSON. Reading a document goes
 * refreshBuyerAndThirdPart, then fillOutputInformation, then beanToPlayInvoiceDoc, which resolves
 * a template and the latest account entries. Validation merges client data into the stored bean,
 * resolves a template, checks duplicates and the licence, may rewrite account entries, then picks
 * the states and trigger that drive output.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacade;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.InvoiceValidationBean;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.ZoneIndexCustomization;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import models.invoice.PlayInvoiceDoc;

import org.apache.commons.compress.utils.Lists;
import org.bson.types.ObjectId;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * One instance serves every request, and its fields hold only factories and a logger, so all
 * per-request data stays in method locals.
 */
@Singleton
public class WSInvoices extends Controller {
    /**
     * Factories are stored instead of services because each service is built with the HostContext
     * of the current request, and that context is only known inside a handler.
     */
    private final ILogServiceFactory logServiceFactory;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IInvoiceWorkflowFacadeFactory invoiceWorkflowFacadeFactory;
    private final AccountEntryDAOFactory accountEntryDAOFactory;
    /**
     * Used on two paths: getDocument fills output information before a read, and valide sends the
     * output after a validation.
     */
    private final IManageOutputServiceFactory outputControllerFactory;
    /**
     * Supplies the default generic template for a document type when no associated template
     * resolves, and stores zone customizations in validateZone.
     */
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final IAccountServiceFactory accountServiceFactory;
    private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
    private final IDocumentServiceFactory documentServiceFactory;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final IAccountEntryServiceFactory accountEntryServiceFactory;
    /**
     * Only valide uses this, to set up the output of a validated bean with its success state, fail
     * state and trigger.
     */
    private final IDocumentOutputServiceFactory documentOutputServiceFactory;
    /**
     * Only the validation path uses this, to count the document against the licence before it goes
     * further.
     */
    private final ILicenceServiceFactory licenceServiceFactory;
    private final OBLogger logger;
    /**
     * Guice supplies every factory. The parameter order differs from the assignment order below,
     * and no step depends on either order.
     */
    @Inject
    public WSInvoices(ILogServiceFactory pLogServiceFactory,
                      IInvoiceWorkflowFacadeFactory pInvoiceFacadeFactory,
                      IThirdPartServiceFactory pThirdPartServiceFactory,
                      IBuyerServiceFactory pBuyerServiceFactory,
                      AccountEntryDAOFactory pAccountEntryDAOFactory,
                      ITemplateLoaderFactory pTemplateLoaderFactory,
                      IManageOutputServiceFactory pIOutputControllerFactory,
                      IMessagesI18nFactory pMessagesI18nFactory,
                      IAccountServiceFactory pAccountServiceFactory,
                      IAssociatedTemplateServiceFactory pIAssociatedTemplateServiceFactory,
                      IDocumentServiceFactory pIDocumentServiceFactory,
                      IDocumentBeanServiceFactory pIDocumentBeanServiceFactory,
                      IAccountEntryServiceFactory pIAccountEntryServiceFactory,
                      IDocumentOutputServiceFactory pIDocumentOutputServiceFactory,
                      ILicenceServiceFactory pIlicenceServiceFactory){
        this.logServiceFactory = pLogServiceFactory;
        this.buyerServiceFactory = pBuyerServiceFactory;
        this.thirdPartServiceFactory = pThirdPartServiceFactory;
        this.invoiceWorkflowFacadeFactory = pInvoiceFacadeFactory;
        this.accountEntryDAOFactory = pAccountEntryDAOFactory;
        this.templateLoaderFactory = pTemplateLoaderFactory;
        this.outputControllerFactory = pIOutputControllerFactory;
        this.messagesI18nFactory = pMessagesI18nFactory;
        this.accountServiceFactory = pAccountServiceFactory;
        this.associatedTemplateServiceFactory = pIAssociatedTemplateServiceFactory;
        this.documentServiceFactory = pIDocumentServiceFactory;
        this.accountEntryServiceFactory = pIAccountEntryServiceFactory;
        this.documentBeanServiceFactory = pIDocumentBeanServiceFactory;
        this.documentOutputServiceFactory = pIDocumentOutputServiceFactory;
        this.licenceServiceFactory = pIlicenceServiceFactory;
        // The logger is built here and not injected; every call passes the HostContext so each
        // entry is tied to its host.
        this.logger = new OBLogger(WSInvoices.class);
    }

    /**
     * limit and page arrive as strings and are checked before parsing; the source string picks the
     * USER_DISPLAY whose access is checked first.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> listFilteredDocuments(Http.Request request, String limit, String page, String buyer, String pDocumentType, String state, String source,
                                                         String text, String taskID, String pColumnToSort, Boolean pSortAscending) {
            // getOptional lets a missing user attribute reach isAccessibleFrom as null instead of
            // throwing here.
            OBUser user = request.attrs().getOptional(OBAttrs.USER).orElse(null);
            USER_DISPLAY userDisplay = USER_DISPLAY.getValueFromWS(source);
            // The source access check comes before the parameter check, so a forbidden source
            // gives 403 even when limit or page is malformed.
            if (!userDisplay.isAccessibleFrom(user)) {
                return CompletableFuture.completedFuture(forbidden("You can not access to this document source : " + userDisplay));
            }
            // An optional minus sign and one to nine digits keep Integer.parseInt below overflow,
            // because 999999999 is under 2147483647. "20" and "-1" pass, while "abc", "1.5" and
            // the ten-digit "1234567890" get 400.
            if (!limit.matches("-?\\d{1,9}") || !page.matches("-?\\d{1,9}")) {
                return CompletableFuture.completedFuture(badRequest("Invalid parameter [limit] or [page]"));
            }
            return this.documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getFilteredInvoiceDocs(user, Integer.parseInt(limit), Integer.parseInt(page), buyer, pDocumentType, state, userDisplay, text, taskID, pColumnToSort, pSortAscending, false)
                    .thenApplyAsync(res -> {
                        // The service completes with null when it cannot build the list, and that
                        // becomes a 500 instead of a JSON null.
                        if (res != null) {
                            return Action.ok(Json.toJson(res));
                        } else {
                            return internalServerError("can't serve list of documents.");
                        }
                    });
    }

    /**
     * The body must be JSON holding a documentIDs node. Jackson maps that node to a String array,
     * which is passed as given to getByIDs for the current user.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result listIDs(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if ((json.get("documentIDs") == null) || json.get("documentIDs").toString().isEmpty()) {
                return badRequest("Missing parameter [documentIDs]");
            } else {
                String[] documentIDs = Json.fromJson(json.get("documentIDs"), String[].class);
                OBUser user = request.attrs().getOptional(OBAttrs.USER).orElse(null);
                // Unlike listFilteredDocuments, this lookup runs synchronously on the request
                // thread.
                DocumentInfoContainer res = this.documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getByIDs(user, documentIDs);
                if (res != null) {
                    return Action.ok(Json.toJson(res));
                } else {
                    return internalServerError("can't serve list of documents.");
                }
            }
        }
    }

    /**
     * limit and page are typed int here, so the router parses them and no regex check is needed.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result listFilteredDocumentsToExport(Http.Request request, int limit, int page, String buyer, String pDocumentType, String connectorID) {
        // Play's attrs().get throws when the attribute is absent, so this endpoint needs an
        // authenticated user, unlike the getOptional call in listFilteredDocuments.
        OBUser user = request.attrs().get(OBAttrs.USER);
        return Action.ok(Json.toJson(this.documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDocumentToExport(user, limit, page, buyer, pDocumentType, connectorID)));
    }

    /**
     * The bean is reloaded with fresh buyer and third-party data. Output information is filled
     * asynchronously, and only after that finishes is the bean converted, so the response holds
     * the filled output data.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> getDocument(Http.Request request, String id) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        DocumentBean bean = this.documentServiceFactory.create(hostContext).refreshBuyerAndThirdPart(id);
        return this.outputControllerFactory.create(hostContext).fillOutputInformation(bean, user).thenApplyAsync(unused -> {
            // A null result covers both a missing document and a failed template lookup, and both
            // give the same 500.
            PlayInvoiceDoc res = beanToPlayInvoiceDoc(hostContext, bean);
            if (res != null) {
                return Action.ok(Json.toJson(res));
            } else {
                return internalServerError("can't serve file of document " + id);
            }
        });
    }

    /**
     * Returns null when there is no bean, or when template resolution throws. Any exception there
     * is logged with the host context and does not propagate. Otherwise it pairs the bean, its
     * third party, buyer and template with the latest account entries stored under the bean's id
     * string.
     */
    private PlayInvoiceDoc beanToPlayInvoiceDoc(HostContext pHostContext, DocumentBean bean) {
        if (bean != null) {
            Template template;
            try {
                template = getFreshTemplateFromBean(pHostContext, bean);
            } catch (Exception e) {
                logger.error(pHostContext, "Cannot get template for bean", e);
                return null;
            }
            return new PlayInvoiceDoc(bean, bean.getThirdPart(), bean.getBuyer(), template, this.accountEntryDAOFactory.create(pHostContext).getLastFromDocumentBean(bean.getIdString()));
        } else {
            return null;
        }
    }

    /**
     * A bean without a document type gets a null template. When the bean has no template ID, this
     * also writes the default template's parent ID into the bean; the change is not saved here.
     */
    private Template getFreshTemplateFromBean(HostContext pHostContext, DocumentBean bean) {
        Template template = null;
        ITemplateLoader templateLoader = this.templateLoaderFactory.create(pHostContext);
        if (bean.getDocumentType() != null) {
            IAssociatedTemplateService associatedTemplateService = this.associatedTemplateServiceFactory.create(pHostContext);
            // Si le bean n'a pas de template, récupérer le template par défaut puis l'indiquer au bean
            if(bean.getTemplateID() == null || bean.getTemplateID().isEmpty()){
                // Example: a bean with a type and templateID "" gets the parent ID of that type's
                // default generic template, and that ID then drives loadTemplate on the next step.
                bean.setTemplateID(templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()).getParentID());
            }
            // The associated template is looked up with the bean's buyer and third party. When
            // none matches, the type's default generic template is used instead.
            template = associatedTemplateService.loadTemplate(bean.getTemplateID(), bean.getBuyer(), bean.getThirdPart());
            if (template == null) {
                template = templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
            }
        }
        return template;
    }

    /**
     * The JSON body needs an idBeans array; action chooses LOCK or UNLOCK. Success answers 200
     * with status SUCCESS, and a lock conflict answers 200 with status LOCK_FOUND.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result lockDocument(Http.Request request, String action) {
        JsonNode json = request.body().asJson();
        ObjectNode result = Json.newObject();
        ArrayList<String> idBeans = new ArrayList<>();
        boolean force = false;
        boolean forceReinterpret = false;
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // The session ID is passed to both lockForUser and unlockForUser, so locks are tracked
            // per session as well as per user.
            String sessionID = request.attrs().get(OBAttrs.SESSION_ID);
            // force and forceReinterpret are true by default: only a value present that Jackson's
            // asBoolean reads as false turns them off. {} gives true, {"force": false} gives
            // false, and {"force": "no"} also gives false.
            if (json.get("force") == null || json.get("force").asBoolean()) {
                force = true;
            }
            if (json.get("forceReinterpret") == null || json.get("forceReinterpret").asBoolean()) {
                forceReinterpret = true;
            }
            JsonNode idBeansNode = json.get("idBeans");
            // A missing or non-array idBeans falls through to the 400 below. An empty array runs
            // no loop and still answers SUCCESS.
            if (idBeansNode != null && idBeansNode.isArray()) {
                for (JsonNode node : idBeansNode) {
                    idBeans.add(node.asText());
                }
                OBUser user = request.attrs().get(OBAttrs.USER);
                HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
                // The facade is created before the action is checked, so an unknown action still
                // builds it before getting its 500.
                IInvoiceWorkflowFacade invoiceFacade = invoiceWorkflowFacadeFactory.create(hostContext);
                try {
                    switch (action) {
                        case "LOCK": {
                            // vérification avant de bloquer que personne d'autre ne bloque les documents sélectionnés
                            for (String idBean : idBeans) {
                                // Every document is checked before any is locked, so one conflict
                                // stops all locking. Example: for ids a and b with b held by
                                // someone else, the answer is LOCK_FOUND and a stays unlocked.
                                if (invoiceFacade.isLocked(idBean, user, forceReinterpret)) {
                                    result.put("status", "LOCK_FOUND");
                                    return Action.ok(result);
                                }
                            }
                            // Si on est bien et seul à bloquer les documents on les bloque.
                            for (String idBean : idBeans) {
                                invoiceFacade.lockForUser(idBean, user, sessionID, forceReinterpret);
                            }
                            break;
                        }
                        case "UNLOCK": {
                            // Every document is tried even after one fails. A null or still-locked
                            // bean marks the batch as failed. Example: if a unlocks and b stays
                            // locked, a remains unlocked and the reply is 403.
                            boolean canUnlockAll = true;
                            for (String idBean : idBeans) {
                                DocumentBean bean = invoiceFacade.unlockForUser(idBean, sessionID, force, user);
                                if (bean == null || bean.isLocked()) {
                                    canUnlockAll = false;
                                }
                            }
                            if (!canUnlockAll) {
                                return Action.forbidden("Some documents can not be unlock : only locker can unlock a document.");
                            }
                            break;
                        }
                        default:
                            return internalServerError("Action doesn't exist");
                    }
                } catch (Exception e) {
                    logger.error(hostContext, "Error on " + action + " documents", e);
                    return internalServerError(e.getMessage());
                }
                result.put("status", "SUCCESS");
                return Action.ok(result);
            }
            return badRequest("Missing parameter [idBeans]");
        }
    }

    /**
     * buyerID and templateID must be non-empty text and customizedZones must be present; all three
     * are checked before the user's right, so a bad body gets 400 even without the right.
     * Exceptions from the template loader propagate to Play.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result validateZone(Http.Request request) throws Exception {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if ((json.get("buyerID") == null) || json.get("buyerID").asText().isEmpty()) {
                return badRequest("Missing parameter [buyerID]");
            }
            if ((json.get("templateID") == null) || json.get("templateID").asText().isEmpty()) {
                return badRequest("Missing parameter [templateID]");
            }
            if ((json.get("customizedZones") == null) || json.get("customizedZones").toString().isEmpty()) {
                return badRequest("Missing parameter [customizedZones]");
            }
            // thirdPartID is the one optional field: absent or JSON null, it is a Java null.
            String thirdPartID = json.path("thirdPartID").asText(null);
            String buyerID = json.get("buyerID").asText();
            String templateID = json.get("templateID").asText();
            // Jackson maps the zone node to an array of ZoneIndexCustomization.
            ZoneIndexCustomization[] customizedZones = Json.fromJson(json.get("customizedZones"), ZoneIndexCustomization[].class);
            OBUser user = request.attrs().get(OBAttrs.USER);
            // Without the CUSTOM_INDEX action right the reply is 401, and nothing is stored.
            if (!user.canMakeAction(ACTION_RIGHT.CUSTOM_INDEX)) {
                return unauthorized("Unauthorized to custom index");
            }
            // The customization is stored for the given template, buyer and, when given, third
            // party.
            this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).SetIndexZoneParamsForIndex(user, templateID, customizedZones, buyerID, thirdPartID);
            return Action.ok();
        }
    }

    /**
     * Validates or only saves the document named by id. The body needs data, an
     * InvoiceValidationBean, and validDocument. Both paths first merge the client data into the
     * stored bean. A validation also counts the licence, may rewrite account entries, and starts
     * the output.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result valide(Http.Request request, String id) {
        JsonNode json = request.body().asJson();
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if ((json.get("data") == null) || json.get("data").toString().isEmpty()) {
                return badRequest("Missing parameter [data]");
            } else {
                // validDocument is checked as text, then read with asBoolean below. So true or
                // "true" validates, while false, "false" or any other value takes the save-only
                // path.
                if ((json.get("validDocument") == null) || json.get("validDocument").asText().isEmpty()) {
                    return badRequest("Missing parameter [validDocument]");
                } else {
                    logger.debug(hostContext, "Valide Document");
                    InvoiceValidationBean wsObject = Json.fromJson(json.get("data"), InvoiceValidationBean.class);
                    if (wsObject == null) {
                        return badRequest("Can't validate data");
                    }
                    boolean validDocument = json.get("validDocument").asBoolean();
                    OBUser user = request.attrs().get(OBAttrs.USER);
                    IThirdPartService thirdPartService = this.thirdPartServiceFactory.create(hostContext);
                    DocumentBean bean = this.documentServiceFactory.create(hostContext).getDocument(id);
                    // Licence information is required on both paths. Its absence returns 500
                    // before the bean's existence is checked.
                    LicencesInfo licencesInfo = (hostContext != null) && (hostContext.getAuthenticationContext() != null) ? hostContext.getAuthenticationContext().getLicencesInfo() : null;
                    if (licencesInfo == null) {
                        return internalServerError("Can't find licence to allow validation");
                    }
                    if (bean != null) {
                        // The flat indexes are serialized to JSON and appended to the log text.
                        // Without indexes the log text ends with ": ".
                        String infoDoc = "";
                        if (wsObject.getFlatDocumentIndexes() != null) {
                            infoDoc = Json.toJson(wsObject.getFlatDocumentIndexes()).toString();
                        }
                        ILogService logService = this.logServiceFactory.create(hostContext);
                        IMessagesI18n messagesI18n = this.messagesI18nFactory.create(hostContext);
                        // Both the validate and save logs use ACTION.VALIDATE and differ only in
                        // message key. They are sent before any change to the bean, so a later
                        // failure still leaves a log.
                        if (validDocument) {
                            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate") + ": " + infoDoc, Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getIdString(), user.getLogin()));
                        } else {
                            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.save") + ": " + infoDoc, Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getIdString(), user.getLogin()));
                        }
                        // Locked objects are always replaced, so a request without them clears the
                        // bean's list.
                        if (wsObject.getLockedObjects() != null) {
                            bean.setLockedObjects(wsObject.getLockedObjects());
                        } else {
                            bean.setLockedObjects(null);
                        }
                        // Client indexes are formatted with the host configuration before they
                        // replace the bean's. With no indexes sent, the bean keeps its own.
                        if ((wsObject.getFlatDocumentIndexes() != null)) {
                            wsObject.getFlatDocumentIndexes().formatIndexes(hostContext.getHostConfiguration());
                            bean.setFlatDocumentIndexes(wsObject.getFlatDocumentIndexes());
                        }
                        AccountEntryDAO accountEntryDAO = this.accountEntryDAOFactory.create(hostContext);
                        // Waiting DMS comments are applied only when the bean already has document
                        // outputs; otherwise they are dropped.
                        if (wsObject.getWaitingDmsComments() != null) {
                            if (bean.getDocumentOutputs() != null) {
                                bean.getDocumentOutputs().setWaitingComments(wsObject.getWaitingDmsComments());
                            }
                        }
                        // Third party and buyer are re-read by ID instead of taking the client's
                        // objects. When the request names none, the bean's current ones are
                        // cleared at the next steps.
                        ThirdPart selectedThirdPart = null;
                        if (wsObject.getThirdPart() != null) {
                            selectedThirdPart = thirdPartService.getThirdPartById(wsObject.getThirdPart().getIdString());
                        }
                        Buyer selectedBuyer = null;
                        if (wsObject.getIdBuyer() != null) {
                            selectedBuyer = this.buyerServiceFactory.create(hostContext).getBuyerByID(wsObject.getIdBuyer());
                        }
                        bean.setThirdPart(selectedThirdPart);
                        bean.setBuyer(selectedBuyer);
                        // The template comes from the client's parent ID and the new parties. The
                        // bean's template ID and document type are then overwritten from it, or
                        // set to null when no template resolves.
                        Template template = getTemplateFromValidation(wsObject.getTemplateParentID(), hostContext, bean, selectedThirdPart, selectedBuyer);
                        bean.setTemplateID(template != null ? template.getParentID() : null);
                        bean.setDocumentType(template != null ? template.getDocumentType() : null);
                        IDocumentBeanService documentBeanService = documentBeanServiceFactory.create(hostContext);
                        // The duplicate check runs on both the validate and save-only paths, after
                        // the bean has its final template, parties and indexes.
                        documentBeanService.checkDuplicate(bean, template);
                        if (validDocument) {
                            // Only validation counts against the licence. When the count is
                            // refused, the reply is 403 and the bean gets no state or output.
                            if (!this.licenceServiceFactory.create(hostContext).countBeanInLicence(bean, template)) {
                                return forbidden("Document limit reached");
                            } else {
                                /**
                                 * Valide the document
                                 */
                                bean.setSaved(false);
                                // Defaults used unless a branch below changes them: success
                                // VIDEOCODAGE_DONE, fail WORKFLOW_DONE, trigger AFTER_VIDEOCODAGE.
                                DocumentState successState = DocumentState.VIDEOCODAGE_DONE;
                                DocumentState failState = DocumentState.WORKFLOW_DONE;
                                OutputTrigger trigger = OutputTrigger.AFTER_VIDEOCODAGE;
                                // Accounting is considered only outside VIDEOCODAGE mode, with an
                                // advanced licence, and when the template is null or enables
                                // accounting. Otherwise the else branch finalizes the document
                                // directly.
                                if (!hostContext.getHostConfiguration().getApplicationMode().equals(ApplicationMode.VIDEOCODAGE) && licencesInfo.isAdvancedMode()
                                        && (template == null || template.getAccountingEnable())) {
                                /*
                                Ecriture Comptable
                                 */
                                    if (template != null && template.getAccountingEnable()) {
                                        // One new ObjectId hex string is stamped on every entry of
                                        // this validation, linking them to the same validation doc
                                        // state.
                                        String uniqueValidationID = ObjectId.get().toHexString();
                                        List<AccountEntry> validAccountEntries = wsObject.getValidAccountEntries();
                                        // Each client entry is paired with a new AccountEntry
                                        // built from it before cleanEntries and the ID stamping
                                        // run. This list of pairs is what
                                        // changeTemplateAccountEntries receives.
                                        List<OBPairValue<AccountEntry, AccountEntry>> clonedList = validAccountEntries.stream()
                                                .map(a -> new OBPairValue<>(a, new AccountEntry(a)))
                                                .collect(Collectors.toList());
                                        // on ajoute un ID commun a toutes les AE associé au DocState de validation.
                                        validAccountEntries.forEach(a -> {
                                            a.cleanEntries();
                                            a.setUniqueValidationID(uniqueValidationID);
                                        });
                                        IAccountEntryService accountEntryService = accountEntryServiceFactory.create(hostContext);
                                        // From here on only entries that pass the service's filter
                                        // for the selected buyer are used; a null buyer is passed
                                        // as is.
                                        validAccountEntries = accountEntryService.filterValidAccountEntry(validAccountEntries, selectedBuyer);
                                        // on sépare les écritures comptables modifiée des non modifiée.
                                        List<AccountEntry> modifiedAccountEntries = validAccountEntries.stream()
                                                .filter(AccountEntry::hasChecksumModification)
                                                .collect(Collectors.toList());
                                        // si au moins une écriture comptable a été modifiée, on remplace les anciennes écritures comptables.
                                        if (!modifiedAccountEntries.isEmpty()) {
                                            // Entries are matched by identity (==), not equals.
                                            // Example: filtered [A, B, C] with modified [B] gives
                                            // unmodified [A, C].
                                            List<AccountEntry> unModifiedAccountEntries = validAccountEntries.stream()
                                                    .filter(a -> modifiedAccountEntries.stream().noneMatch(aa -> (aa == a)))
                                                    .collect(Collectors.toList());
                                            // Three branches by page right: accounts entry, then
                                            // analytical breakdown, then neither. Only the first
                                            // handles templates and bundle IDs.
                                            if (user.canAccessPage(PAGE_RIGHT.ACCOUNTS_ENTRY)) {
                                                bean.getDocStatesManager().addDocState(user, DocumentState.ENTRY_DONE, wsObject.getValidationDuration());
                                                // Holds the client's template unless
                                                // saveTemplateAccountEntry replaces it; the modified
                                                // entries below select their VAT accounts from it.
                                                TemplateAccountEntry newTemplateAccountEntry = wsObject.getTemplateAccountEntry();
                                                if (wsObject.getSaveTemplateAccountEntry()) {
                                                    // Without a buyer that resolves, the template is saved without buyer id.
                                                    newTemplateAccountEntry = accountServiceFactory.create(hostContext).changeTemplateAccountEntries(
                                                            wsObject.getTemplateAccountEntry(), clonedList, selectedBuyer != null ? selectedBuyer.getIdString() : null, bean.getFlatDocumentIndexes(), bean.getDocumentType()
                                                    );
                                                    // Si aucune AE modifiée n'a de checksum,
                                                    // on met à jour les templates du thirdpart.
                                                    if (selectedThirdPart != null && modifiedAccountEntries.stream().noneMatch(a -> a.getChecksum() != null)) {
                                                        ThirdPart completeThirdPart = thirdPartService.getThirdPartById(selectedThirdPart.getIdString());
                                                        if (completeThirdPart != null) {
                                                            completeThirdPart.keepTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
                                                            completeThirdPart.addMissingTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
                                                            completeThirdPart.replaceOrAddTemplateAccountEntry(newTemplateAccountEntry);
                                                            completeThirdPart.updateDefaultTemplate(wsObject.getThirdPart().getDefaultAccountTemplate());
                                                            thirdPartService.saveThirdPart(completeThirdPart);
                                                        }
                                                    }
                                                }
                                                // si un seul account entry est modifié et que son bundleID est vide,
                                                // on reprend le bundleID de l'ancien account entry s'il est unique
                                                if(modifiedAccountEntries.size() == 1 &&
                                                        (modifiedAccountEntries.get(0).getBundleID() == null || modifiedAccountEntries.get(0).getBundleID().isEmpty())){
                                                    // The previous entries are read here, before the
                                                    // current entries of the bean are deleted below.
                                                    List<AccountEntry> oldAccountEntries = Lists.newArrayList(accountEntryDAO.getLastFromDocumentBean(bean.getIdString()).iterator());
                                                    if(oldAccountEntries.size() == 1){
                                                        modifiedAccountEntries.get(0).setBundleID(oldAccountEntries.get(0).getBundleID());
                                                        modifiedAccountEntries.get(0).setAccountEntrySourceIfModified(oldAccountEntries.get(0).getIdString());
                                                    }
                                                }
                                                // The bean's current entries are deleted first.
                                                // Unmodified ones are saved back directly through
                                                // the DAO, and modified ones go through the service
                                                // with the user.
                                                accountEntryDAO.deleteCurrentAccountEntryByDocummentBean(bean.getIdString());
                                                for(AccountEntry accountEntry : unModifiedAccountEntries) {
                                                    accountEntryDAO.save(accountEntry);
                                                }
                                                for (AccountEntry accountEntry : modifiedAccountEntries) {
                                                    // newTemplateAccountEntry is the client's template
                                                    // unless saveTemplateAccountEntry produced a new
                                                    // one. Without one, the entry is saved as sent.
                                                    if (newTemplateAccountEntry != null)
                                                        accountEntry.selectVatAccountFromTemplateAccountEntries(newTemplateAccountEntry.getTemplateAEPartsByID(accountEntry.getTemplateAEPartID()));
                                                    // Each modified entry gets its own log under the
                                                    // document ID that the entry carries.
                                                    accountEntryService.saveAccountsEntries(user, accountEntry);
                                                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate.account.entry"), Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, accountEntry.getDocumentBeanId(), user.getLogin()));
                                                }
                                                // After account entry, the output runs on
                                                // AFTER_ACCOUNTS_ENTRY, succeeding to ENTRY_DONE and
                                                // falling back to VIDEOCODAGE_DONE.
                                                trigger = OutputTrigger.AFTER_ACCOUNTS_ENTRY;
                                                failState = DocumentState.VIDEOCODAGE_DONE;
                                                successState = DocumentState.ENTRY_DONE;
                                            } else if (user.canAccessPage(PAGE_RIGHT.ANALYTICALBREACKDOWN)) {//analytical breack down
                                                // do analytical breakdown
                                                accountEntryDAO.deleteCurrentAccountEntryByDocummentBean(bean.getIdString());
                                                for(AccountEntry accountEntry : unModifiedAccountEntries) {
                                                    accountEntryDAO.save(accountEntry);
                                                }
                                                bean.getDocStatesManager().addDocState(user, DocumentState.ANALYTICAL_BREAKDOWN_DONE, wsObject.getValidationDuration());
                                                for (AccountEntry accountEntry : modifiedAccountEntries) {
                                                    accountEntryService.saveAccountsEntries(user, accountEntry);
                                                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate.analytical_breakdown"), Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, accountEntry.getDocumentBeanId(), user.getLogin()));
                                                }
                                                trigger = OutputTrigger.AFTER_ACCOUNTS_ENTRY;
                                                failState = DocumentState.ENTRY_DONE;
                                                successState = DocumentState.ANALYTICAL_BREAKDOWN_DONE;
                                            } else {
                                                // Without either right, the account entries are left
                                                // untouched even though some were modified. Both
                                                // states keep the bean's current state, which is
                                                // null only if the bean has none.
                                                failState = bean.getState();
                                                successState = bean.getState();
                                                bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, wsObject.getValidationDuration());
                                            }
                                        } else {
                                            // No entry was modified but some passed the filter, so
                                            // the output still runs on AFTER_ACCOUNTS_ENTRY toward
                                            // ENTRY_DONE from the current state. When the filter
                                            // leaves nothing, the defaults stay.
                                            if(!validAccountEntries.isEmpty()){
                                                trigger = OutputTrigger.AFTER_ACCOUNTS_ENTRY;
                                                failState = bean.getState();
                                                successState = DocumentState.ENTRY_DONE;
                                            }
                                        }
                                        // VIDEOCODAGE_DONE is added only when a status list exists
                                        // and lacks it. This keeps it from being added twice after
                                        // the no-rights branch, which already added it.
                                        if(bean.getDocStatesManager().getDocStateStatus() != null && bean.getDocStatesManager().getDocStateStatus().stream().noneMatch((d) -> d.getState() == DocumentState.VIDEOCODAGE_DONE)) {
                                            bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, wsObject.getValidationDuration());
                                        }
                                    }
                                } else {
                                    // Outside accounting the success state becomes DOCUMENT_FINAL,
                                    // while the fail state and trigger keep their defaults.
                                    successState = DocumentState.DOCUMENT_FINAL;
                                    bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, wsObject.getValidationDuration());
                                }

                                // The output is set up with the chosen states before the DMS
                                // validation task is attached, and the task is attached before
                                // sending. The client chooses whether sendOutput runs
                                // synchronously.
                                if(successState != null){
                                    this.documentOutputServiceFactory.create(hostContext).initOutput(hostContext, bean, successState, failState, trigger, template);
                                    if (user instanceof DMSUser && wsObject.getValidationTask() != null) {
                                        bean.addDMSValidationTask(wsObject.getValidationTask(), (DMSUser) user);
                                    }
                                    this.outputControllerFactory.create(hostContext).sendOutput(bean, user, false, wsObject.getSendOutputSynchrone());
                                }else {
                                    // Reached only when successState is null: the bean is moved to
                                    // VIDEOCODAGE_DONE, unlocked and saved, and no output is sent.
                                    bean.changeState(DocumentState.VIDEOCODAGE_DONE);
                                    bean.setLocked(false);
                                    this.documentServiceFactory.create(hostContext).save(bean);
                                }
                            }
                        } else {
                            // juste sauver le document sans l'inscire dans la plateforme
                            if (bean.getState() == DocumentState.WORKFLOW_DONE) {
                                bean.setSaved(true);
                            }
                            this.documentServiceFactory.create(hostContext).save(bean);
                            return Action.ok("OK");
                        }
                    } else {
                        return internalServerError("Can not find document with id: " + id);
                    }
                }
            }
        }
        // Every validation that passes the licence check ends here with "OK", whichever output
        // branch ran.
        return Action.ok("OK");
    }

    /**
     * Same fallback as getFreshTemplateFromBean, but it uses the client's parent ID and the newly
     * selected parties, and it never writes to the bean. The default is chosen by the document
     * type the bean had before validation overwrites it.
     */
    private Template getTemplateFromValidation(String templateParentID, HostContext hostContext, DocumentBean bean, ThirdPart selectedThirdPart, Buyer selectedBuyer) {
        IAssociatedTemplateService iAssociatedTemplateService = associatedTemplateServiceFactory.create(hostContext);
        Template template = iAssociatedTemplateService.loadTemplate(templateParentID, selectedBuyer, selectedThirdPart);
        return template == null ? this.templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()) : template;
    }
}
