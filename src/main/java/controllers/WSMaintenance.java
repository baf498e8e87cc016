/*
 * Exposes maintenance operations over HTTP: saving the host database, streaming a database archive
 * for download, recording the download state, cleaning the database and asking for a cluster
 * restart. Each database endpoint reads the host context and token from the request attributes,
 * builds a database service for that host through the injected factory, and delegates to it. The
 * restart endpoint reads nothing from the request and only sends a command to the injected actor
 * reference.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.command.ManualRestartClusterCommand;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.services.db.CleanDBParameters;
import com.drarotro.easycapture.core.services.db.DownloadDBState;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.db.IDbService;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.inject.Inject;

import org.apache.commons.lang3.EnumUtils;
import org.apache.pekko.actor.typed.ActorRef;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http.Request;
import play.mvc.Result;

/**
 * This controller manages operations available in the maintenance mode
 */

public class WSMaintenance extends Controller {

   /**
    * No service is held; each database endpoint calls create with the request's host context, so
    * the work is scoped to that host.
    */
   private final IDBServiceFactory idbServiceFactory;

   private final OBLogger logger;

   /**
    * Only restartCluster uses this reference, to send a command without waiting for a reply.
    */
   private final ActorRef<OBCommand> captureActorSystem;

   /**
    * Constructor
    * @param pIDBServiceFactory
    */
   @Inject
   public WSMaintenance(IDBServiceFactory pIDBServiceFactory, final ActorRef<OBCommand> captureActorSystem) {
      idbServiceFactory = pIDBServiceFactory;
      this.captureActorSystem = captureActorSystem;
      logger = new OBLogger(WSMaintenance.class);
   }


   /****************************************************************************************
    *
    *                                     PUBLIC METHODS
    *
    ****************************************************************************************/

   /**
    * Save the host database
    * @param request
    * @throws OBException
    */
   @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
   public Result saveDB(final Request request) throws OBException {
      final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
      final String token = request.attrs().get(OBAttrs.TOKEN);
      // Any OBException from the service propagates out of the action; otherwise the response is
      // an empty 200.
      idbServiceFactory.create(hostContext).saveDB(token);
      return Action.ok();
   }

   /**
    * Launch the process of creating and downloading the database
    *
    * @param request
    */
   @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
   public Result getDB( final Request request) {
   final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
   final String token = request.attrs().get(OBAttrs.TOKEN);
      // A null file skips the streaming block and falls through to the 400 response below.
      final File docFile = idbServiceFactory.create(hostContext).getDB(token);
      if (docFile != null) {
         try {
            // The stream is opened here, so an IOException while opening is caught below; the
            // file's name and length are passed along with a generic binary content type.
            return OBFileUtil.getFileResultForBigFiles(
                  Files.newInputStream(docFile.toPath()),
                  docFile.getName(),
                  "application/octet-stream",
                  docFile.length());
         } catch(IOException e) {
            logger.error(hostContext, "Can't get the content of file (" + docFile.getName() + ")", e);
         }
      }
      // Reached both when the service returns no file and when the file cannot be opened, so the
      // client gets the same message in either case.
      return badRequest("Can't download archive file");
   }

   /**
    * set downloadDB state and possibly, the error message
    * @param request
    */
   @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
   public Result setDownloadDBState(final Request request){
      final JsonNode json = request.body().asJson();
      if (json == null) {
         return badRequest("Expecting Json data");
      }

      // toString gives the node's JSON text, so an empty string value renders as two quote
      // characters and passes this check; it is then rejected by the enum lookup below as invalid.
      if((json.get("downloadState") == null || json.get("downloadState").toString().isEmpty())){
         return badRequest("Missing parameter [downloadState]");
      }
      // A name that is not a DownloadDBState constant gives null; asText prints a non-text node first.
      final DownloadDBState downloadState = EnumUtils.getEnum(DownloadDBState.class, json.get("downloadState").asText());
      if (downloadState == null) {
         return badRequest("Invalid parameter [downloadState]");
      }
      String errorMessage = null;
      // The message is optional; textValue yields null for a node that is not text, so a numeric
      // errorMessage arrives at the service as null.
      if(json.get("errorMessage") != null){
         errorMessage = json.get("errorMessage").textValue();
      }
      final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
      final String pToken = request.attrs().get(OBAttrs.TOKEN);
      // The state is stored through the host's service along with the caller's token.
      idbServiceFactory.create(hostContext).setDownloadDBState(downloadState, errorMessage, pToken);
      return Action.ok();
   }

   /**
    * Ask the clean of the db
    *
    * @param request the incoming request
    * @return {@link Result}
    */
   @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
   public Result cleanDB(Request request) throws Exception {

      final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

      final JsonNode json = request.body().asJson();
      if (json == null) {
         return badRequest("Expecting Json data");
      }

      if((json.get("cleanParameters") == null || json.get("cleanParameters").toString().isEmpty())){
         return badRequest("Missing parameter [cleanParameters]");
      }

      // Only the nested cleanParameters object is bound; other top-level fields in the body are
      // ignored.
      final CleanDBParameters cleanDBParameters = Json.fromJson(json.get("cleanParameters"), CleanDBParameters.class);

      // User and session are filled in from the request attributes after binding; the session ID
      // field receives the TOKEN attribute.
      cleanDBParameters.setUser(request.attrs().get(OBAttrs.USER));
      cleanDBParameters.setSessionID(request.attrs().get(OBAttrs.TOKEN));
      idbServiceFactory.create(hostContext).cleanDB(cleanDBParameters);

      return Action.ok();
   }

/**
 *  Restart the cluster
 *
 * @return {@link Result}
 * @throws Exception
 */
@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
   public Result restartCluster(final Request request) throws Exception {
      // tell is asynchronous, so the 200 below is returned before the restart command has been
      // handled.
      captureActorSystem.tell(new ManualRestartClusterCommand());
      return Action.ok();
   }
}
