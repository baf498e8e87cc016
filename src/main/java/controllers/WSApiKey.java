/*
 * Bearer-token endpoints that list, delete or create API keys through a key service built for the
 * request's host context; results are sent back as JSON.
 */
package controllers;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSApiKey extends Controller {

    private final IOBAPIKeyServiceFactory iobapiKeyServiceFactory;

    @Inject
    public WSApiKey(IOBAPIKeyServiceFactory pObapiKeyServiceFactory) {
        iobapiKeyServiceFactory = pObapiKeyServiceFactory;
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAllApiKey(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        // Only the keys the service returns for the requesting user are listed.
        return ok(Json.toJson(iobapiKeyServiceFactory.create(hostContext).getAPIKeys(user)));
    }


    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteApiKey(Http.Request request, String pID) {
        // A missing or empty id is rejected with 400 before the service is created.
        if (pID == null || pID.isEmpty()) {
            return badRequest("parameter [id] cannot be null or empty");
        }
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        if (iobapiKeyServiceFactory.create(hostContext).deleteAPIKey(pID)) {
            return ok();
        }
        // When the service reports false, the reply is 500 with the id repeated in the message.
        return internalServerError("Cannot delete API key with ID " + pID);
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getApiKey(Http.Request request, String name, Long expirationDate) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        // An absent user gets 401 before any key is generated.
        if (user == null) {
            return unauthorized();
        }

        try {
            // expirationDate is a Long, so it can be null and is passed on as is; an OBException
            // from the service becomes 400 with its message.
            OBAPIKey apiKey = iobapiKeyServiceFactory.create(hostContext).generateUserAPIKey(user, name, expirationDate);
            return ok(Json.toJson(apiKey));
        } catch (OBException e) {
            return badRequest(e.getMessage());
        }
    }

}
