/*
 * Runs before an annotated controller action. It rejects any request on a JVM that is not 64-bit,
 * resolves the host context from the Host header and attaches it to the request, then tries to
 * identify a user. Only the modes enabled in the annotation are tried, in a fixed order: a bearer
 * token known to the authentication context, then HTTP Basic credentials, then an API key from a
 * header or query parameter. The first one that yields a user wins. A token that is present but
 * not registered ends the request with 403. When no user is found, the request gets 401 only if
 * the annotation marks authentication as mandatory; otherwise the wrapped action runs with that
 * result in the USER attribute.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.licence.ElementRegistered;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import models.request.CaptureError;
import models.request.ERROR_TYPE;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

public class OBAuthenticationAction extends Action<OBAuthentication> {
    /**
     * Header that carries the Basic credentials read by getUserFromBasicAuth.
     */
    protected static final String AUTHORIZATION = "authorization";
    /**
     * Optional header passed through to checkUserAuthentication; it is null when absent.
     */
    protected static final String CONNECTION_SOURCE = "connectionsource";

    private final IOBAPIKeyServiceFactory iOBApiKeyServiceFactory;
    private final OBContextManager contextManager;
    private final IUserServiceFactory userServiceFactory;
    /**
     * The same name is looked up first as a header and then as a query parameter.
     */
    private static final String APIKEY_HEADER = "apikey";

    @Inject
    public OBAuthenticationAction(OBContextManager pOBContextManager, IUserServiceFactory pIUserServiceFactory,
            IOBAPIKeyServiceFactory pIOBApiKeyServiceFactory) {
        this.contextManager = pOBContextManager;
        this.userServiceFactory = pIUserServiceFactory;
        this.iOBApiKeyServiceFactory = pIOBApiKeyServiceFactory;
    }

    @Override
    public CompletionStage<Result> call(Http.Request req){
        // This check runs on every request before the context is resolved, and answers 500 with a
        // JVM_NOT_64 CaptureError body.
        if(!contextManager.isJvm64()){
            return CompletableFuture.completedFuture(internalServerError(Json.toJson(new CaptureError("Server jvm is not a 64 model, please correct environment and restart server",
                    ERROR_TYPE.JVM_NOT_64 ))));
        }
        HostContext hostContext;
        try {
            String fullDomain = req.header(Http.HeaderNames.HOST).orElse("");
            String extractedDomain = contextManager.extractDomain(fullDomain);
            hostContext = contextManager.getHostContext(extractedDomain);
            // addAttr returns a new request, so req is reassigned; the delegate and every later
            // step see the context.
            req = req.addAttr(OBAttrs.OB_CONTEXT, hostContext);
        }catch (OBContextException e) {
        	// A context failure answers 500 with the exception message as body and skips
        	// authentication entirely.
        	return CompletableFuture.completedFuture(Results.internalServerError(e.getMessage()));
		}
        
        // With an empty mode list no user lookup happens, but the request still carries the host
        // context.
        if(this.configuration.authenticationMode().length > 0){
            CompletionStage<OBUser> user = null;
            if(isAuthenticationModeActivated(OBAuthenticationMode.BEARER_TOKEN)) {
                // getToken yields null when token extraction throws OBException.
                String token = getToken(req,hostContext);
                // The lookup runs even for a null token, and getUserRegistered passes the null on
                // to getUserAlreadyConnected.
                ElementRegistered elementRegistered = getUserRegistered(token,hostContext);
                // A non-empty token that matches nothing ends with 403 INVALID_SESSION, without
                // falling back to Basic or API key; a null or empty token falls through.
                if(token != null && !token.isEmpty() && elementRegistered == null){
                	 return CompletableFuture.completedFuture(forbidden("INVALID_SESSION"));
                }
                if(elementRegistered != null) {
                	user = CompletableFuture.completedFuture(elementRegistered.getUser());
                	req = req.addAttr(OBAttrs.TOKEN, token)
                			.addAttr(OBAttrs.SESSION_ID, elementRegistered.getSessionID());
                }
                   
            }

            // user stays null only when no registered element was found. A registered element
            // whose getUser() is null still skips Basic, but the API-key step below can fill it
            // in. The completed-null stage keeps the chain below uniform when Basic is off.
            if(user == null){
                if(isAuthenticationModeActivated(OBAuthenticationMode.BASIC_AUTH)){
                    user = getUserFromBasicAuth(req,hostContext);
                }else{
                    user = CompletableFuture.completedFuture(null);
                }
            }

            // Effectively final copy of the reassigned request, so the lambdas below can capture
            // it.
            final Http.Request req2 = req;
            // thenApplyAsync has no executor argument, so the API-key lookup runs on the stage's
            // default asynchronous executor.
            return user.thenApplyAsync((u) -> {
                if (u == null){
                    if(isAuthenticationModeActivated(OBAuthenticationMode.API_KEY)){
                        u = getUserFromAPIKey(req2,hostContext);
                    }
                }
                return u;
            }).thenCompose((u) -> {
                // A null user is rejected only when isMandatory() is true; otherwise the delegate
                // receives the null user under USER.
                if (u == null && this.configuration.isMandatory()) {
                    return CompletableFuture.completedFuture(unauthorized());
                } else {
                    return delegate.call(req2.addAttr(OBAttrs.USER, u));
                }
            });
        }else{
            // With no modes configured, the delegate gets no USER, TOKEN or SESSION_ID attribute.
            return delegate.call(req);
        }
    }

    /**
     * Returns true when contain(mode) holds for any configured mode, and false for an empty mode
     * array.
     */
    public boolean isAuthenticationModeActivated(OBAuthenticationMode mode){
        return Arrays.stream(this.configuration.authenticationMode())
                .anyMatch( m ->m.contain(mode));
    }

    /**
     * Returns null when no key is given in either place or the key is not valid; otherwise it
     * loads the user by the key's user ID.
     */
    protected OBUser getUserFromAPIKey(final Http.Request req,HostContext hostContext) {
        String apiKey = req.header(APIKEY_HEADER).orElse("");
        if( apiKey.isEmpty() ){
            apiKey = req.queryString(APIKEY_HEADER).orElse("");
        }
        if(apiKey.isEmpty()){
            return null;
        }
        OBAPIKey obApiKey = iOBApiKeyServiceFactory.create(hostContext).getValidApiKey(apiKey);
        if(obApiKey == null){
            return null;
        }

        return userServiceFactory.create(hostContext ).getById(obApiKey.getUserID());
    }

    /**
     * Decodes "Basic <base64(user:password)>" into a username and password and checks them with
     * the user service. Every parse failure completes with null instead of failing.
     */
    protected CompletionStage<OBUser> getUserFromBasicAuth(final Http.Request req,HostContext hostContext) {
        String authHeader = req.header(AUTHORIZATION).orElse("");
        String connectionSource = req.header(CONNECTION_SOURCE).orElse(null);

        if (authHeader.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        String[] credString;
        try {
            // Skips the "Basic " prefix
            String auth = authHeader.substring(6);
            byte[] decodedAuth = Base64.getDecoder().decode(auth);
             // The limit of 2 keeps any later colons in the password, so "user:pa:ss" gives "user"
             // and "pa:ss"; a decoded value with no colon gives one element.
             credString = new String(decodedAuth, "ISO-8859-1").split(":", 2);
        } catch (Exception e) {
            // Invalid Base64 or a bad charset name lands here, as well as a short header.
            return CompletableFuture.completedFuture(null);
        }

        if (credString.length != 2) {
            return CompletableFuture.completedFuture(null);
        }

        String username = credString[0];
        String password = credString[1];
        if (username != null && password != null) {
            return userServiceFactory.create(hostContext).checkUserAuthentication(username, password, connectionSource);
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }
    /**
     * cleanClientRegistered runs before every lookup, so each token check works on the state left
     * after that call.
     */
    private ElementRegistered getUserRegistered(String token, HostContext hostContext) {
        hostContext.getAuthenticationContext().cleanClientRegistered();
        return hostContext.getAuthenticationContext().getUserAlreadyConnected(token);
    }
    /**
     * Only OBException is turned into null; any other exception from getTokenFromRequest
     * propagates out of call.
     */
    private String getToken(Http.Request req,HostContext hostContext) {
    	try {
    		return hostContext.getAuthenticationContext().getTokenFromRequest(req);
    	}catch (OBException e) {
    		return null;
    	}
    }
}
