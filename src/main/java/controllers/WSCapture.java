/*
 * Play controller with administrative HTTP endpoints for one host context: killing contexts,
 * listing and removing sessions, reading and saving app information, licences, machine ID,
 * progression indicators, the public key, maintenance output, templates and agreements. Most
 * actions read the HostContext, and where needed the user, token or session ID, from request
 * attributes stored under OBAttrs keys. They then build a per-context service from an injected
 * factory and serialise its result with Play's Json. The controller itself holds only final
 * injected collaborators, so any state shared between calls lives in the host context or behind
 * the factories. removeSession and forceResetProgression both end in applyResetProgression, which
 * decides which progression indicators are cleared for a session.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.common.utils.log.OBMarkerContext;
import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.common.utils.progression.ProgressionIndicatorType;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.heavytask.smartengine.converter.SmartEngineTemplateConverter;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.ElementRegistered;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.model.users.Session;
import com.drarotro.easycapture.core.model.users.agreement.AAgreement;
import com.drarotro.easycapture.core.model.users.agreement.IAgreementVisitor;
import com.drarotro.easycapture.core.services.agreement.IAgreementVisitorServiceFactory;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentService;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.general.IAppInformationService;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.List;
import java.util.Optional;

import javax.inject.Singleton;

import models.request.OBObjectID;

import org.bson.types.ObjectId;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@Singleton
public class WSCapture extends Controller {

	private final IDBServiceFactory dbServiceFactory;
	private final ITemplateLoaderFactory templateLoaderFactory ;
	private final IDocumentServiceFactory documentServiceFactory;
	private final ILicenceServiceFactory licenceServiceFactory;
	private final OBContextManager obContextManager;
	private final IAppInformationServiceFactory appInformationServiceFactory ;
	private final IAgreementVisitorServiceFactory agreementVisitorServiceFactory;


	/**
	 * Each factory's create is called inside the actions with the request's context, so no
	 * per-context service is kept on the controller.
	 */
	@Inject
	public WSCapture(IDBServiceFactory pDbServiceFactory,
					 ITemplateLoaderFactory pTemplateLoaderFactory,
					 IDocumentServiceFactory pIDocumentServiceFactory,
					 ILicenceServiceFactory pLicenceServiceFactory,
					 IAppInformationServiceFactory pAppInformationServiceFactory,
					 IAgreementVisitorServiceFactory agreementVisitorServiceFactory,
					 OBContextManager pOBContextManager) {
		this.dbServiceFactory = pDbServiceFactory;
		this.licenceServiceFactory = pLicenceServiceFactory;
		this.templateLoaderFactory =  pTemplateLoaderFactory;
		this.documentServiceFactory = pIDocumentServiceFactory;
		this.obContextManager = pOBContextManager ;
		this.appInformationServiceFactory = pAppInformationServiceFactory ;
		this.agreementVisitorServiceFactory = agreementVisitorServiceFactory;
	}
	
	/**
	 * Kills the given host context, or the caller's domain when none is given
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result killHostContext(Http.Request request, Optional<String> hostContextToKill){
		// With no context given, the caller's own domain is used, so a bare call kills the context
		// the request arrived on; a false answer from the manager becomes a 500.
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		if(obContextManager.killHostContext(obContext, hostContextToKill.orElse(obContext.getDomain())))
			return ok();
		return internalServerError() ;
	}
	
	
	@OBAuthentication
	public Result getInfoServer(Http.Request request) {	
		// The server info comes from a service created for the request's context and is returned
		// as JSON without a null check.
		return ok(Json.toJson(appInformationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getInfoServer()));
	}
		
	/**
	 * Get all the current sessions
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result getSessions(Http.Request request){
		OBUser userSession = request.attrs().get(OBAttrs.USER);
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// The user attribute can be null in this authentication mode, so the null test runs before
		// the right check; either failure gives 401.
		if(userSession == null || !userSession.canAccessPage(PAGE_RIGHT.MANAGE_SESSION)){
			return unauthorized();
		}
		List<Session> resultList = obContext.getAuthenticationContext().getSessions();
		// An empty session list is reported as a 500 with "No sessions" rather than as an empty
		// JSON array.
		if(!resultList.isEmpty()) {
			return ok(Json.toJson(resultList));
		}
		return internalServerError("No sessions");
	}
	
	/**
	 * Remove specified session from current sessions 
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result removeSession(Http.Request request)  {
		OBUser userSession = request.attrs().get(OBAttrs.USER);
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// Without a user or without the MANAGE_SESSION right, control falls through to the 500 at
		// the end, not to a 401 as in getSessions.
		if(userSession != null  && userSession.canAccessPage(PAGE_RIGHT.MANAGE_SESSION)){
			JsonNode json = request.body().asJson();
			if(json == null)
				return badRequest("Expecting Json data");
			// path returns a missing node instead of null for an absent key, so this one test
			// rejects both a missing and a non-object "session" value.
			if(json.path("session").isObject()){
				Session session = Json.fromJson(json.get("session"), Session.class);
				boolean removedSession = obContext.getAuthenticationContext().removeSession(session);
				// Document locks and progression are cleared only when the context really removed
				// the session; the response is "session terminate" either way.
				if(removedSession) {
					documentServiceFactory.create(obContext).unlockFromUser(session.getLogin(), session.getSessionID());
					new OBLogger(this.getClass(), obContext, OBMarkerContext.ProgressionIndicator).debug("removeSession follow by forceResetProgression sessionID={} indicator={}",session.getSessionID(),"ALL_INDICATORS");
					// The reset result is ignored, and "ALL_INDICATORS" is resolved by
					// getConcernFromValue into the list of indicator types to clear for that
					// session ID.
					applyResetProgression(obContext,"ALL_INDICATORS",session.getSessionID());
				}
				return ok("session terminate");
			}else{
				return badRequest("Missing parameter [session]");
			}
		}
		return internalServerError("Cannot get specified session");
    }

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getAppInformation(Http.Request request) {	
		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);
		AppInformation appInformation = appInformationService.getAppInformation();
		// A null app information object is returned as a bare 500.
		if(appInformation != null)
			return ok(Json.toJson(appInformation));
		return internalServerError() ;
	}
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result editAppInformation(Http.Request request) {
		JsonNode json = request.body().asJson();
		// get returns null for an absent key, so a body without "appInformation" is rejected with
		// 400 before any service is created.
		if(json == null || json.get("appInformation")==null){
			return badRequest("bad parameter [appInformation]");
		}
		
			
		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);
		AppInformation appInfo = Json.fromJson(json.get("appInformation"), AppInformation.class);
		// save runs only for a non-null result, but the action answers 200 in both cases.
		if(appInfo != null)
			appInformationService.save(appInfo);
		return ok() ;
	}
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
	public Result getLicenceInfos(Http.Request request) throws Exception{
		
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		LicencesInfo licencesInfo = licenceServiceFactory.create(obContext).getLicencesInfo();
		
		// Missing licence info is not an error: the client gets 200 with an empty body.
		if(licencesInfo != null) {
			return ok(Json.toJson(licencesInfo));
		}
		return ok("");
	}
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
	public Result addNewLicence(Http.Request request) throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException{
		String activationKey ;
		JsonNode json = request.body().asJson();
		if(json == null)
			return badRequest("Missing Json parameters");
		
		if(json.get("activationKey") != null)	
			activationKey = json.get("activationKey").asText();
		else
			return badRequest("Missing Json parameter [activationKey]");
		
		HostContext obContext =  request.attrs().get(OBAttrs.OB_CONTEXT);
		OBUser obUser =  request.attrs().get(OBAttrs.USER);
		// The activation key is registered together with the calling user; a null licence answer
		// becomes 406 Not Acceptable.
		LicenceInfo licenceInfo =  licenceServiceFactory.create(obContext).addNewLicence(activationKey, obUser);
		if(licenceInfo != null)
			return ok(Json.toJson(licenceInfo));
		return notAcceptable();
	}
	
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result unRegisterClient(Http.Request request) 
    {
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// The token is the one placed in the request attributes by bearer-token authentication,
		// and it is what gets unregistered.
		String token = request.attrs().get(OBAttrs.TOKEN);

		if(obContext.getAuthenticationContext().unregistredElement(token))
			return ok("OK");
		else
		{
			// Any false answer from unregistredElement, including an unknown token, yields this
			// 500.
			return internalServerError("Can't delete token: ");
		}
	}	
    
    @OBAuthentication
    public Result getMachineID(Http.Request request){
    	HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
    	String machineId = obContext.getUidcomputer();
        // A null or empty machine ID gives a 500 with an empty body.
        if (machineId != null && !machineId.isEmpty()) {
            return ok(machineId);
        }
        return internalServerError("");
    }
    
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getObjectID() {
        // A new BSON ObjectId is generated on each call and only its hex string is returned;
        // nothing is stored.
        ObjectId id = ObjectId.get();
    	return ok(id.toString());
    }
    
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getProgressionState(Http.Request request,String pIndicator){
    	if(pIndicator == null){
    		return internalServerError();
    	}
    	HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
    	ProgressionIndicatorType progressionIndicatorType = ProgressionIndicatorType.getFromValue(pIndicator);
    	// Two lookup modes: a value naming a type that serves as a getter returns the context's
    	// indicator for that type; any other value, including an unknown one, falls back to the
    	// indicator keyed by the caller's session ID.
    	if(progressionIndicatorType != null && progressionIndicatorType.useTypeAsGetter())
    		return ok(Json.toJson(obContext.getProgressionIndicatorFromType(progressionIndicatorType)));
		else{
			String sessionID = request.attrs().get(OBAttrs.SESSION_ID);
			ProgressionIndicator indicator = obContext.getProgressionIndicatorFromSpecificID(sessionID);
			if(indicator != null)
				return ok(Json.toJson(indicator));
			else
				return badRequest("Progression indicator not found : "+sessionID);
		}
    }
	
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result forceResetProgression(Http.Request request,String pIndicator){
		OBUser user =  request.attrs().get(OBAttrs.USER);
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

		// A user attribute is required, although the user is not otherwise used below; without it
		// the action returns 500.
		if(user == null ){
			return internalServerError();
		}
		
		JsonNode json = request.body().asJson();
		
			// Forcing for all users just means using a special session name that resets all sessions
	   	        
	   	        boolean forceForAll = false;
		
		// "forceForAllUser" is optional and read with asBoolean, so an absent key keeps the reset
		// scoped to the caller's session.
		if(json != null && json.get("forceForAllUser") != null)
		{
		    forceForAll = json.get("forceForAllUser").asBoolean();
		}
		
		List <ElementRegistered> cRegistered = obContext.getAuthenticationContext().getElementsRegistered() ;
		// With no registered elements, or when forced, ProgressionIndicator.ALL_SESSIONS replaces
		// the caller's session ID.
		if (cRegistered == null || cRegistered.isEmpty () || forceForAll ) 
		{
		    sessionID=ProgressionIndicator.ALL_SESSIONS;
		}
		new OBLogger(this.getClass(), obContext, OBMarkerContext.ProgressionIndicator).debug("forceResetProgression sessionID={} indicator={}",sessionID,pIndicator);
		return applyResetProgression(obContext, pIndicator, sessionID);
	}
	
	
	/**
	 * Clears the progression indicators named by pIndicator for one session ID, or for all
	 * sessions when given ProgressionIndicator.ALL_SESSIONS. A null session ID is a no-op
	 * answering 200; this happens when no SESSION_ID attribute is set, elements are registered and
	 * nothing is forced. A null indicator gives 400.
	 */
	private Result applyResetProgression(HostContext pOBContext,String pIndicator,String sessionID){
		if(sessionID == null){
			return ok();
		}
		if(pIndicator == null){
			return badRequest();
		}
		List<ProgressionIndicatorType> progressIndicatorTypes = ProgressionIndicatorType.getConcernFromValue(pIndicator);
		// An empty type list also drops the session-specific indicator. For example, a list with
		// one getter type and one non-getter type deletes the session indicator here and still
		// resets the getter type below.
		if(progressIndicatorTypes.isEmpty() || progressIndicatorTypes.stream().anyMatch(pi -> pi.useTypeAsGetter() == false ) ){ // session-specific indicator is dropped when any concerned type is not a type getter
			pOBContext.deleteProgressionIndicatorFromSpecificID(sessionID);
		}
		// Only types that serve as getters are reset per type; non-getter types were handled
		// entirely by the deletion above.
		progressIndicatorTypes.stream().filter( pi -> pi.useTypeAsGetter()).forEach(pi ->{
			if(pi == ProgressionIndicatorType.Template){
				ITemplateLoader templateLoader = templateLoaderFactory.create(pOBContext);
				// The template index ledger is reset only when the loader reports that it did
				// reset progression for this session.
				if(templateLoader.forceProgressionToResetFromSession(sessionID)){
					templateLoader.forceResetIndexUpdateLedger();
				}
			}else{
				ProgressionIndicator progressionIndicator = pOBContext.getProgressionIndicatorFromType(pi);
				// A type with no indicator in the context is skipped silently.
				if(progressionIndicator != null){
					progressionIndicator.resetFromSession(sessionID);
				}
			}
		});
		return ok();
	}
	
	@OBAuthentication
    public Result getPublicKey(Http.Request request) throws OBException{
		// The context's public key is returned as the body; an OBException from the crypt context
		// is not caught here.
		return ok(request.attrs().get(OBAttrs.OB_CONTEXT).getAuthenticationContext().getContextCrypt().getPublicKey());
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
	public Result getMaintenanceLogs(Http.Request request){
		// The manager's maintenance report is returned as is.
		return ok(obContextManager.maintenancePrint());
	}
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY)
	public Result getIOBTemplate(Http.Request request, OBObjectID typeID) {
		// typeID's id selects the default generic index template; a found template is converted
		// for the smart engine with both extra converter arguments left null.
		Template template = this.templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).loadDefaultIndexesGenericTemplateByType(typeID.getId());
		if(template != null)
			return ok(Json.toJson(new SmartEngineTemplateConverter(template, null, null).convert()));
		return internalServerError("No template found for type ID: "+typeID.getId());
	}
	
	/*** management stats from the context manager ***/
    
	public Result getInstanceStats() {
    	// Same context-manager data as getMaintenanceLogs, but in its flat form; this action reads
    	// nothing from the request.
    	return ok(this.obContextManager.maintenancePrintFlat());
    }
	
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result saveAgreement(Http.Request request) {

		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		OBUser user = request.attrs().get(OBAttrs.USER);
		JsonNode json = request.body().asJson();
		if (json == null || json.get("agreement") == null) {
			return badRequest("bad parameter [agreement]");
		}

		// The "agreement" node is deserialised against the generic AAgreement type; a null result
		// is rejected with the same 400 as a missing node.
		AAgreement<?> agreement = Json.fromJson(json.get("agreement"), AAgreement.class);
		if (agreement == null) {
			return badRequest("bad parameter [agreement]");
		}

		IAgreementVisitor.Visitor visitor = this.agreementVisitorServiceFactory.create(hostContext, user);
		// The agreement dispatches itself to a visitor built for the request's context and user,
		// and the action answers 200 whatever the visitor does.
		agreement.visit(visitor);
		return ok();
	}
}
