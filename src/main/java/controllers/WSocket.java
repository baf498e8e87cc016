/*
 * Opens text WebSocket connections for gateways and lists gateway instances over HTTP. The socket
 * path finds the host context from the Host header, accepts either a token or an API key as the
 * connection's own ID, then asks the capture actor to create a gateway actor and uses the flow in
 * its reply as the socket handler. The listing path reads the host context that
 * OBAuthenticationAction attached to the request and returns the actor's reply as JSON. Both paths
 * use the ask pattern against the same actor ref, with a 10-second timeout run on the injected
 * scheduler.
 */
package controllers;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayCreateActorCommand;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayGetInstances;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayActorCreatedResponse;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.model.general.OBVersion;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.Scheduler;
import org.apache.pekko.actor.typed.javadsl.AskPattern;

import play.libs.F;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.mvc.WebSocket;

/**
 * Controller opening gateway WebSocket connections and listing gateway instances.
 */
public class WSocket extends Controller {

    /**
     * Actor ref that both endpoints ask; each command carries a replyTo ref for the answer.
     */
    private final ActorRef<OBCommand> captureActorSystem;
    /**
     * AskPattern.ask needs this scheduler to run the 10-second timeout.
     */
    private final Scheduler akkaScheduler;
    private final OBContextManager obContextManager;
    /**
     * Builds an API-key service bound to one host context; used only when the token check fails.
     */
    private final IOBAPIKeyServiceFactory obapiKeyServiceFactory;
    private final OBLogger logger;


    /**
     * Guice supplies the four collaborators; the logger is built here instead.
     */
    @Inject
    public WSocket(
            ActorRef<OBCommand> captureActorSystem,
            Scheduler akkaScheduler,
            IOBAPIKeyServiceFactory pObapiKeyServiceFactory,
             OBContextManager obContextManager) {
        this.captureActorSystem = captureActorSystem;
        this.akkaScheduler = akkaScheduler;
        this.obContextManager = obContextManager;
        this.obapiKeyServiceFactory = pObapiKeyServiceFactory;
        this.logger = new OBLogger(WSocket.class);
    }

    /**
     * Returns a WebSocket whose handshake either fails with an HTTP result or succeeds with the
     * flow of a newly created gateway actor. When both a token and an API key are supplied, the
     * token is checked first and the API key is only tried if the token check fails.
     */
    public WebSocket socket(String sender_id, Optional<String> token, Optional<String>api_key,Optional<String> pVersion, Optional<String> pName) {
        // A Left(Result) refuses the upgrade with that result, and a Right(flow) accepts it with
        // that flow.
        return WebSocket.Text.acceptOrResult( wsRequest ->{
            HostContext obContext;
            try{
                // A request without a Host header passes an empty string to extractDomain.
                String fullDomain = wsRequest.header(Http.HeaderNames.HOST).orElse("");
                String extractedDomain = obContextManager.extractDomain(fullDomain);
                obContext = obContextManager.getHostContext(extractedDomain);

            }catch (OBContextException e){
                // A context failure refuses the upgrade with 403, not 500 as
                // OBAuthenticationAction does.
                logger.error( "Can not get context to open Websocket connection",e);
                return CompletableFuture.completedFuture(F.Either.Left( Results.forbidden()));
            }

            String ownID;
            // The token is used only when a context and an authentication context exist and
            // unregistredElement(token) returns true.
            if (token.isPresent() && obContext!=null && obContext.getAuthenticationContext()!= null && (obContext.getAuthenticationContext().unregistredElement(token.get()))){
                ownID = token.get();
            }
            else if ( api_key.isPresent() && obapiKeyServiceFactory.create(obContext).getValidApiKey(api_key.get())!=null){
                ownID = api_key.get();
            }
            else {
                return CompletableFuture.completedFuture(F.Either.Left( Results.forbidden()));
            }

            // The log line shows the caller's sender_id, not the token or key chosen as ownID.
            logger.info("[{}] Websocket connexion id={}", obContext.getDomain(), sender_id);
            String name = pName.orElse(null);
            // With no version parameter the version is 0.0.0; a given string goes straight to the
            // OBVersion constructor.
            OBVersion version = pVersion.map(OBVersion::new).orElse(new OBVersion(new Integer[]{0, 0, 0}));
            // If the actor does not reply within 10 seconds, the stage fails with a timeout and no
            // socket is opened. A reply of any type other than GatewayActorCreatedResponse makes
            // the cast fail the stage.
            return AskPattern.ask(
                    captureActorSystem,
                    replyTo -> new GatewayCreateActorCommand(sender_id, obContext,  replyTo, ownID,name,version),
                    Duration.ofSeconds( 10 ),
                    akkaScheduler
            )
            .thenApply( response -> ((GatewayActorCreatedResponse) response).getFlow())
                    .thenApply(F.Either::Right);
        } );
    }

    /**
     * OBAuthenticationAction reads this bearer-token mode from the annotation. It must run first,
     * because attrs().get throws when OB_CONTEXT is absent. The reply from GatewayGetInstances is
     * serialized as is into a 200 JSON body.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> getGateways(final Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return AskPattern.ask(
                        captureActorSystem,
                        replyTo -> new GatewayGetInstances(hostContext, replyTo),
                        Duration.ofSeconds(10),
                        akkaScheduler)
                .thenApply(response -> ok(Json.toJson(response)));
    }
}
