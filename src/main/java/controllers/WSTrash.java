/*
 * Handles trashed documents: listing them with filters, deleting chosen documents or emptying the
 * whole trash, and restoring documents. Each action builds a document or document-bean service
 * from the request's host context through an injected factory, and the singleton itself holds only
 * those factories. Listing runs asynchronously through the document service, while delete and
 * restore call the bean service and always answer "OK" once their calls return.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@Singleton
public class WSTrash extends Controller {


    /**
     * Supplies the bean service used to delete, flush and restore documents.
     */
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    /**
     * Supplies the document service used only for the filtered trash listing.
     */
    private final IDocumentServiceFactory documentServiceFactory;

    @Inject
    public WSTrash(IDocumentBeanServiceFactory pIDocumentBeanServiceFactory, IDocumentServiceFactory pIDocumentServiceFactory) {
        documentBeanServiceFactory = pIDocumentBeanServiceFactory;
        documentServiceFactory = pIDocumentServiceFactory;
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> listFilteredDocumentsInTrash(Http.Request request, String limit, String page,
                                                                String buyer, String pDocumentType, String state, String text) {
        // getOptional lets a request with no user attribute proceed with a null user instead of
        // failing.
        final OBUser user = request.attrs().getOptional(OBAttrs.USER).orElse(null);

        // limit and page arrive as strings and are parsed with Integer.parseInt, so "20" becomes
        // 20 and non-numeric text throws NumberFormatException. The listing uses CAPTURE display
        // mode.
        return documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                .getFilteredInvoiceDocs(user, Integer.parseInt(limit), Integer.parseInt(page), buyer, pDocumentType, state, USER_DISPLAY.CAPTURE, text, null, null, true, true)
                .thenApplyAsync(res -> {
                    if (res != null) {
                        return Action.ok(Json.toJson(res));
                    } else {
                        return internalServerError("can't serve list of documents.");
                    }
                });
    }


    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteTrashDocument(Http.Request request) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final OBUser user = request.attrs().get(OBAttrs.USER);

        List<String> documents = Collections.emptyList();
        JsonNode json = request.body().asJson();
        // A missing body, a missing "documents" field and an empty array all leave the list empty,
        // and each of these cases flushes the whole trash below.
        if (json != null && json.get("documents") != null) {
            documents = Arrays.stream(Json.fromJson(json.get("documents"), String[].class))
                    .collect(Collectors.toList());
        }
        final IDocumentBeanService documentBeanService = documentBeanServiceFactory.create(hostContext);
        // Without an explicit document list the whole trash is emptied
        if (documents.isEmpty()) {
            documentBeanService.flushTrash(user);

        } else {
            // Deletes the ids one at a time and ignores each call's outcome, so the response is
            // "OK" whatever the service did.
            documents.forEach(d -> documentBeanService.deleteDocument(d, user));
        }

        return Action.ok("OK");
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result restoreDocumentsFromTrash(Http.Request request) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final OBUser user = request.attrs().get(OBAttrs.USER);

        JsonNode json = request.body().asJson();

        // Unlike delete, restore requires the "documents" field and has no restore-everything
        // case; an empty array still reaches the service as an empty list.
        if (json == null || json.get("documents") == null) {
            return badRequest("Missing parameter [documents]");
        }

        List<String> documents = Arrays.stream(Json.fromJson(json.get("documents"), String[].class)).collect(Collectors.toList());
        documentBeanServiceFactory.create(hostContext).restoreDocumentsFromTrash(documents, user);

        return Action.ok("OK");
    }
}
