/*
 * Serves bearer-token HTTP endpoints that read, create, edit, delete, reset and share document
 * templates, their keywords and their index settings for buyers and third parties. Each action
 * takes the host context from the request attributes and asks one of the injected factories for a
 * service bound to that context, so only the factories live between requests. Actions that read a
 * body check the required JSON fields first and return 400 at the first missing one, then convert
 * the JSON with Play's Json mapper. When the owner equals Template.GENERIC_OWNER, the index
 * template is created, edited or deleted through the template loader before the
 * associated-template service sends the matching change, tagged with the user and session id from
 * the request.
 */
package controllers.ws.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageBundle;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.exceptions.OBWSException;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.template.ITypeIndexModelServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * WebService pour la gestion des templates
 *
 */
@Singleton
public class WSTemplate extends Controller {

    /**
     * Factories that build per-request services from the host context; these references are the
     * controller's only state and are set once by the constructor.
     */
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
    private final ITemplateKeywordServiceFactory templateKeywordServiceFactory;
    private final ITypeIndexModelServiceFactory typeIndexModelServiceFactory;

    /**
     * Guice injects the factories; the parameter order differs from the field order, but each
     * parameter is stored in its matching field.
     */
    @Inject
    public WSTemplate(final IBuyerServiceFactory pBuyerServiceFactory,
                      final ITemplateLoaderFactory pTemplateLoaderFactory,
                      final IAssociatedTemplateServiceFactory pIAssociatedTemplateServiceFactory,
                      final ITemplateKeywordServiceFactory pTemplateKeywordServiceFactory,
                      final ITypeIndexModelServiceFactory pTypeIndexModelServiceFactory) {

        this.buyerServiceFactory = pBuyerServiceFactory;
        this.templateLoaderFactory = pTemplateLoaderFactory;
        this.associatedTemplateServiceFactory = pIAssociatedTemplateServiceFactory;
        this.templateKeywordServiceFactory = pTemplateKeywordServiceFactory;
        this.typeIndexModelServiceFactory = pTypeIndexModelServiceFactory;
    }

    /**
     * Returns the buyer's templates as JSON, with withIndexInfos passed straight to the buyer
     * service; a null or empty buyerID gives 400, while an unknown buyer gives 500 rather than
     * 404.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getBuyerTemplates(final Http.Request request, final String buyerID, final boolean withIndexInfos) {
        if (buyerID != null && !buyerID.isEmpty()) {
            final IBuyerService buyerService = this.buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            final Buyer buyer = buyerService.getBuyerByID(buyerID);
            if (buyer != null) {
                return Action.ok(Json.toJson(buyerService.getTemplates(buyer, withIndexInfos)));
            } else {
                return Action.internalServerError("Buyer not found " + buyerID);
            }
        } else {
            return Action.badRequest("Missing parameter : [buyerID]");
        }
    }

    /**
     * Same checks as getBuyerTemplates, but returns the one template under parentID; parentID
     * itself is not checked and goes to the service as it is, null included.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getBuyerTemplate(final Http.Request request, final String buyerID, final String parentID) {
        if (buyerID != null && !buyerID.isEmpty()) {
            final IBuyerService buyerService = this.buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            final Buyer buyer = buyerService.getBuyerByID(buyerID);
            if (buyer != null) {
                return Action.ok(Json.toJson(buyerService.getTemplate(buyer, parentID)));
            } else {
                return Action.internalServerError("Buyer not found " + buyerID);
            }
        } else {
            return Action.badRequest("Missing parameter : [buyerID]");
        }
    }

    /**
     * Only nulls are rejected, so empty ids pass. The keywords are removed first, then the generic
     * index template if the owner is generic, and finally the delete is sent for a one-element id
     * list.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteIndexTemplate(final Http.Request request, final String buyerID, final String associatedTemplateID) throws OBAlreadyProcessingException {
        if (buyerID != null && associatedTemplateID != null) {

            final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            //Delete keyword from template
            this.templateKeywordServiceFactory.create(hostContext).deleteKeywordsFromParentID(buyerID, associatedTemplateID);

            //Delete index template if buyer is generic constant
            if (buyerID.equals(Template.GENERIC_OWNER)) {
                // Only the generic owner has an index template of its own, so buyer-specific
                // deletes skip this step.
                this.templateLoaderFactory.create(hostContext).deleteIndexTemplate(associatedTemplateID);
            }

            //Delete a template
            this.associatedTemplateServiceFactory.create(hostContext).sendDelete(buyerID, Collections.singletonList(associatedTemplateID), false, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));
            // The response body is the deleted id as plain text.
            return Action.ok(associatedTemplateID);
        } else {
            return badRequest("Null parameters");
        }
    }

    /**
     * Expects a body with template, buyerID and keepIndexConfiguration, and returns the template
     * as it was sent to the service, possibly with its extractors replaced.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result createIndexTemplate(final Http.Request request) throws OBAlreadyProcessingException {
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // toString of a present JsonNode is its JSON text, which is never empty, so in
            // practice this test rejects only a missing field.
            if (json.get("template") == null || json.get("template").toString().isEmpty()) {
                return badRequest("Missing parameter [template]");
            } else if (json.get("buyerID") == null || json.get("buyerID").asText().isEmpty()) {
                return badRequest("Missing parameter [buyerID]");
            } else if (json.get("keepIndexConfiguration") == null || json.get("keepIndexConfiguration").asText().isEmpty()) {
                return badRequest("Missing parameter [keepIndexConfiguration]");
            } else {
                final Template template = Json.fromJson(json.get("template"), Template.class);
                final boolean keepIndexConfiguration = Json.fromJson(json.get("keepIndexConfiguration"), boolean.class);
                final String buyerID = json.get("buyerID").asText();
                // asText never returns null, so in practice the template is the only value this
                // test can reject.
                if (template != null && buyerID != null) {

                    final ITemplateLoader templateLoader = this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

                    // A generic owner gets a new index template. For any other owner, a template
                    // with no id and keepIndexConfiguration false takes its extractors from the
                    // generic template of the same document type. A template that has an id, or a
                    // request with the flag true, keeps the extractors as sent.
                    if (buyerID.equals(Template.GENERIC_OWNER)) {
                        //Create new index template (only for generic template)
                        templateLoader.createIndexTemplate(template);

                    } else if (template.getId() == null && !keepIndexConfiguration) {
                        //Custom the new template : Load default index from the original template (generic template) if param is set to false
                        final Template genericTemplate = templateLoader.loadDefaultIndexesGenericTemplateByType(template.getDocumentType());
                        // If no generic template exists for the document type, the client's
                        // extractors stay in place.
                        if (genericTemplate != null) {
                            template.setExtractors(genericTemplate.getExtractors());
                        }
                    }
                    //Create a template
                    this.associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).sendCreateTemplate(buyerID, template, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));
                    // The serialized template shows any extractors copied from the generic
                    // template.
                    return Action.ok(Json.toJson(template));

                } else {
                    return badRequest("Null parameters");
                }
            }
        }
    }

    /**
     * Like createIndexTemplate, but there is no keepIndexConfiguration field and the template must
     * already have an id; a generic owner's index template is updated before the edit is sent.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editIndexTemplate(final Http.Request request) throws OBAlreadyProcessingException {
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if (json.get("template") == null || json.get("template").toString().isEmpty()) {
                return badRequest("Missing parameter [template]");
            } else if (json.get("buyerID") == null || json.get("buyerID").asText().isEmpty()) {
                return badRequest("Missing parameter [buyerID]");
            } else {
                final Template template = Json.fromJson(json.get("template"), Template.class);
                final String buyerID = json.get("buyerID").asText();
                // A template with no id cannot name what to edit, so it gets the same 400 as a
                // null template.
                if (template != null && template.getId() != null && buyerID != null) {

                    final ITemplateLoader templateLoader = this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

                    if (buyerID.equals(Template.GENERIC_OWNER)) {
                        //Update index template
                        templateLoader.editIndexTemplate(template);
                    }
                    //Edit a template
                    this.associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).sendEditTemplate(buyerID, template, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));

                    return Action.ok();
                } else {
                    return badRequest("Null parameters");
                }
            }
        }
    }

    /**
     * Loads the generic template with default indexes for docType. Any exception from the loader
     * is wrapped, with its cause, in OBWSException.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getGenericTemplateFromDocType(final Http.Request request, final String docType) throws OBWSException {
        if (docType != null && !docType.isEmpty()) {
            try {
                final ITemplateLoader templateLoader = this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
                final Template template = templateLoader.loadDefaultIndexesGenericTemplateByType(docType);
                if (template != null) {
                    return Action.ok(Json.toJson(template));
                }
            } catch (final Exception e) {
                throw new OBWSException("Impossible to get genericTemplate for type: " + docType, e);
            }
        }

        // Reached both for a null or empty docType and when the loader finds no template, so both
        // cases give the same 500 message.
        return internalServerError("Impossible to get genericTemplate for type: " + docType);

    }

    /**
     * No input is read; the loader's generic template list is returned as JSON.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getGenericTemplates(final Http.Request request) {
        final ITemplateLoader templateLoader = this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        return Action.ok(Json.toJson(templateLoader.getGenericTemplates()));
    }

    /**
     * pTemplateParentID is passed on unchecked; an invalid id and an unknown id both give 500 and
     * differ only in the message.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getTemplateByThirdPart(final Http.Request request, final String pThirdPartID, final String pTemplateParentID) {

        if (pThirdPartID != null && !pThirdPartID.isEmpty()) {
            final Template tmp = this.associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).loadIndexesByThirdPart(pThirdPartID, pTemplateParentID);
            if (tmp != null) {
                return Action.ok(Json.toJson(tmp));
            } else {
                return Action.internalServerError("ThirdPart id doesn't exist : " + pThirdPartID);
            }
        } else {
            return Action.internalServerError("ThirdPart id invalid : " + pThirdPartID);
        }
    }

    /**
     * Expects a body with updateType, updateID and parentID, and dispatches on updateType to reset
     * either a buyer template or a third-party template under parentID.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result resetTemplate(final Http.Request request) throws IOException, OBWSException {

        final JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        }

        // updateType is checked only for presence, while the two ids below use hasNonNull, which
        // also rejects a JSON null, and then reject empty text.
        if ((json.get("updateType") == null) || json.get("updateType").toString().isEmpty()) {
            return badRequest("Missing parameter [updateType]");
        }

        if (!json.hasNonNull("updateID") || json.get("updateID").asText().isEmpty()) {
            return badRequest("Missing parameter [updateID]");
        }

        if (!json.hasNonNull("parentID") || json.get("parentID").asText().isEmpty()) {
            return badRequest("Missing parameter [parentID]");
        }

        final String pUpdateType = json.get("updateType").asText();
        final String updateID = json.get("updateID").asText();
        final String parentID = json.get("parentID").asText();

        try {

            final ITemplateLoader templateLoader = this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

            // Upper-casing makes the match case-insensitive: for example "thirdPart" becomes
            // "THIRDPART" and selects the third-party reset.
            switch (pUpdateType.toUpperCase()) {

                case "BUYER":

                    templateLoader.resetBuyerTemplate(updateID, parentID);
                    break;

                case "THIRDPART":

                    templateLoader.resetThirdPartTemplate(updateID, parentID);
                    break;

                default:
                    // An unknown type returns 400 from inside the try block before any reset runs.
                    return badRequest("updateType bad value");
            }

            return Action.ok("OK");

        } catch (final DaoDatabaseException e) {

            // Each of the three caught exception types is wrapped, with its cause, in
            // OBWSException under its own message; any other exception propagates unchanged.
            throw new OBWSException("Insertion BDD error", e);

        } catch (final IllegalArgumentException e) {

            throw new OBWSException("Field unknown", e);

        } catch (final OBIndexException e) {

            throw new OBWSException("Reset problem", e);
        }

    }

    /**
     * Expects a body with buyerID, templateID and a keywords array, and replaces the buyer's
     * keywords for that template through the keyword service.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result EditTemplateKeywords(final Http.Request request) {

        final JsonNode json = request.body().asJson();

        if (json == null) {

            return badRequest("Expecting Json data");

        }

        // These toString tests reject only absent fields; present values are read with asText and
        // are not validated further.
        if ((json.get("buyerID") == null) || json.get("buyerID").toString().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        } else
        if ((json.get("templateID") == null) || json.get("templateID").toString().isEmpty()) {
            return badRequest("Missing parameter [templateID]");
        } else
        if ((json.get("keywords") == null) || json.get("keywords").toString().isEmpty()) {
            return badRequest("Missing parameter [keywords]");
        }

        final String buyerID = json.get("buyerID").asText();
        final String templateID = json.get("templateID").asText();

        final ITemplateKeyword[] templateKeywords = Json.fromJson(json.get("keywords"), ITemplateKeyword[].class);
        // The ids come from asText and are never null, so only a keywords value that converts to
        // null reaches the 400 branch.
        if (buyerID != null && templateID != null && templateKeywords != null) {
            // Arrays.asList gives a fixed-size list backed by the array, so the service can't add
            // to or remove from it.
            final List<ITemplateKeyword> keywords = Arrays.asList(templateKeywords);
            this.templateKeywordServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).updateBuyerKeyword(buyerID, templateID, keywords);
            return Action.ok();
        } else {
            return badRequest("Can't get parameters");
        }

    }


    /**
     * Only nulls are rejected; empty ids go to the keyword service as they are.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getTemplateKeywords(final Http.Request request, final String buyerID, final String templateID) {
        if (buyerID != null && templateID != null) {
            return Action.ok(Json.toJson(this.templateKeywordServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getKeywordsByTemplateID(buyerID, templateID)));
        } else {
            return badRequest("Can't get parameters");
        }
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getTypeIndexModels(final Http.Request request) {
        // No input is read; the type index models for the host context are returned as JSON.
        return Action.ok(Json.toJson(this.typeIndexModelServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getTypeIndexModels()));
    }

    /**
     * Expects a body with templateParentID, buyerSource and buyerDestination, and shares the
     * source buyer's template with the destination buyer, answering 200 with an empty body.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result shareBuyerTemplate(final Http.Request request) {

        final JsonNode json = request.body().asJson();

        if (json == null) {

            return badRequest("Expecting Json data");

        }

        // These toString tests reject only absent fields; the values are read with asText and
        // passed unvalidated to the service.
        if ((json.get("templateParentID") == null) || json.get("templateParentID").toString().isEmpty()) {
            return badRequest("Missing parameter [templateParentID]");
        } else
        if ((json.get("buyerSource") == null) || json.get("buyerSource").toString().isEmpty()) {
            return badRequest("Missing parameter [buyerSource]");
        } else
        if ((json.get("buyerDestination") == null) || json.get("buyerDestination").toString().isEmpty()) {
            return badRequest("Missing parameter [buyerDestination]");
        }

        final String templateParentID = json.get("templateParentID").asText();
        final String buyerSource = json.get("buyerSource").asText();
        final String buyerDestination = json.get("buyerDestination").asText();

        this.associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).shareBuyerTemplates(buyerSource, buyerDestination, templateParentID);

        return ok();

    }

    /**
     * Expects a body with templateParentID and buyer, and removes the sharing of that template for
     * the buyer, answering 200 with an empty body.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result unShareBuyerTemplate(final Http.Request request) {

        final JsonNode json = request.body().asJson();

        if (json == null) {

            return badRequest("Expecting Json data");

        }

        if ((json.get("templateParentID") == null) || json.get("templateParentID").toString().isEmpty()) {
            return badRequest("Missing parameter [templateParentID]");
        } else
        if ((json.get("buyer") == null) || json.get("buyer").toString().isEmpty()) {
            return badRequest("Missing parameter [buyer]");
        }

        final String templateParentID = json.get("templateParentID").asText();
        final String buyer = json.get("buyer").asText();

        this.associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).unShareBuyerTemplates(buyer, templateParentID);

        return ok();

    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result checkIfBuyerTemplateIsShared(final Http.Request request, final String pTemplateID) {
        // The shared flag is sent as the plain text "true" or "false".
        return ok(Boolean.toString(this.buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkIfBuyerTemplateIsShared(pTemplateID)));
    }

    /**
     * Converts the body to an IndexUpdateMessageBundle and forwards it to the template loader
     * together with the path values, the user, the session id and the isLast flag.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result updateMessages(final Http.Request request, final String pUpdateType, final String pTemplateID, final String pOwnerID, final boolean isLast) throws OBWSException {

        final JsonNode json = request.body().asJson();

        final IndexUpdateMessageBundle bundle = Json.fromJson(json, IndexUpdateMessageBundle.class);

        final OBUser user = request.attrs().get(OBAttrs.USER);

        // The body is converted before this rights check; a user without the CUSTOM_INDEX right
        // gets 401 and the loader is not called.
        if (!user.canMakeAction(ACTION_RIGHT.CUSTOM_INDEX)) {
            return unauthorized("Unauthorized to custom index");
        }

        try {

            final ITemplateLoader templateLoader = this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

            // The user read here again from the request attributes is the same one checked above.
            templateLoader.updateMessages(bundle, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID), isLast, pUpdateType, pTemplateID, pOwnerID);

            return Action.ok("OK");

        } catch (final Exception e) {

            // Every exception, runtime ones included, is wrapped with its cause in OBWSException.
            throw new OBWSException("Insertion BDD error", e);
        }

    }

}
