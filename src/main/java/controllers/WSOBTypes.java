package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.facade.types.OBTypesFacade;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.exceptions.OBObjectNotFoundException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.customdisplay.CustomDisplay;
import com.drarotro.easycapture.core.services.accounting.ILedgerTypeService;
import com.drarotro.easycapture.core.services.accounting.ILedgerTypeServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartTypeService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartTypeServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportService;
import com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportServiceFactory;
import com.drarotro.easycapture.core.services.general.IAppInformationService;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeContainer;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import models.request.OBObjectID;

import org.apache.commons.lang3.EnumUtils;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http.Request;
import play.mvc.Result;

/**
* Web service controller. All it's methods are against ROA model.<br>
* To understand ROA (Resource Oriented Architecture), you should definitely take a a look to https://en.wikipedia.org/wiki/Resource-oriented_architecture<br>
*
*/
@Singleton
public class WSOBTypes extends Controller {

/****************************************************************************************
*
*                                     ATTRIBUTES
*
****************************************************************************************/

private final IDocumentTypeServiceFactory documentTypeServiceFactory;

private final IThirdPartTypeServiceFactory thirdPartTypeServiceFactory;

private final ILedgerTypeServiceFactory ledgerTypeServiceFactory;

private final IAppInformationServiceFactory appInformationServiceFactory;

private final IDocumentTypeImportExportServiceFactory documentTypeImportExportServiceFactory;

/**
* @param pDocumentTypeServiceFactory
* @param pLedgerTypeServiceFactory
* @param pThirdPartTypeServiceFactory
* @param pIAppInformationServiceFactory
* @param pDocumentTypeImportExportServiceFactory
*/
@Inject
public WSOBTypes(IDocumentTypeServiceFactory pDocumentTypeServiceFactory, ILedgerTypeServiceFactory pLedgerTypeServiceFactory, IThirdPartTypeServiceFactory pThirdPartTypeServiceFactory,
IAppInformationServiceFactory pIAppInformationServiceFactory, IDocumentTypeImportExportServiceFactory pDocumentTypeImportExportServiceFactory) {
   documentTypeServiceFactory = pDocumentTypeServiceFactory;
   ledgerTypeServiceFactory = pLedgerTypeServiceFactory;
   thirdPartTypeServiceFactory = pThirdPartTypeServiceFactory;
   appInformationServiceFactory = pIAppInformationServiceFactory;
   documentTypeImportExportServiceFactory = pDocumentTypeImportExportServiceFactory;
}


/****************************************************************************************
*
*                                     LEDGER AND THIRD PART TYPE
*
****************************************************************************************/

/**
* Delete the third part type in parameter
*
* @param request the incoming request
* @param thirdPartID the ID of the third part to delete
* @return an ok status
* @throws OBAlreadyProcessingException
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result deleteThirdPartType(Request request, OBObjectID thirdPartID) throws OBAlreadyProcessingException {
 // The session id is read from SESSION_ID here, while WSMaintenance reads TOKEN for the same
 // purpose.
 thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).sendDelete(thirdPartID.getId(), request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));
   return Action.ok();
}

/**
* Save the third part type in parameter
*
* @param request the incoming request
* @return an ok status
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result saveThirdPartType(Request request) {

OBUser user = request.attrs().get(OBAttrs.USER);
final JsonNode json = request.body().asJson();
if (json == null) {
return badRequest("Expecting Json data");
}

final ThirdPartType thirdPartType = Json.fromJson(json, ThirdPartType.class);

if (thirdPartType != null) {
  thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
           .save(thirdPartType, user);
  // The saved object is echoed back, so any values set by save are visible to the caller.
  return Action.ok(Json.toJson(thirdPartType));
}

// Reached only when the JSON binds to null.
return badRequest();
}

/**
* This webservice will get all the ledger types
*
* @param request the incoming request
* @return A JSON with the list of ledger types
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result getLedgerType(final Request request) {
return Action.ok(Json.toJson(ledgerTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
}

/**
* @param request
* @return A JSON object with a list of third party type linked to the list of document type ID in the given param
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result getThirdPartType(final Request request) {
String [] documentsTypeIDs = new String [] {};
final JsonNode json = request.body().asJson();
// toString() of a present node is never empty, so any documentTypes field, even null or an empty
// array, is bound; without it the service gets an empty array, not null.
if (json != null && json.get("documentTypes") != null && !json.get("documentTypes").toString().isEmpty()) {
  // The body is parsed again here; it yields the same content as json.
  documentsTypeIDs = Json.fromJson(request.body().asJson().get("documentTypes"), String[].class);
}
   return Action.ok(Json.toJson(thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getThirdPartTypes(documentsTypeIDs)));
}

/**
* @param request
* @param pBuyerID the buyer object ID
* @return The list of third party type linked to the buyer given in param
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result getThirdPartTypeFromBuyer(Request request, OBObjectID pBuyerID) {
  return Action.ok(Json.toJson(thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getThirdPartTypesByBuyer(pBuyerID.getId())));
}

/**
* Delete the ledger type in parameter
*
* @param request the incoming request
* @param ledgerTypeID the ID of the ledger type to delete
* @return an ok status
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result deleteLedgerType(Request request, OBObjectID ledgerTypeID) {

OBUser user = request.attrs().get(OBAttrs.USER);

ledgerTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).delete(ledgerTypeID.getId(), user);

return Action.ok();
}

/**
* Save the ledger type in parameter
*
* @param request the incoming request
* @return an ok status
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result saveLedgerType(Request request) {

OBUser user = request.attrs().get(OBAttrs.USER);
final JsonNode json = request.body().asJson();
if (json == null) {
return badRequest("Expecting Json data");
}

final LedgerType ledgerType = Json.fromJson(json, LedgerType.class);

if (ledgerType != null) {

  ledgerTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(ledgerType, user);

  return Action.ok(Json.toJson(ledgerType));
}

// Reached only when the JSON binds to null.
return badRequest();
}

/****************************************************************************************
*
*                                     DOCUMENT TYPE
*
****************************************************************************************/

/**
* This webservice will send the delete message to the actors side
*
* @param request the incoming request
* @param documentTypeID the ID of the DocumentType to delete
* @return an ok status
* @throws OBAlreadyProcessingException
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result deleteDocumentType(Request request, OBObjectID documentTypeID) throws OBAlreadyProcessingException {
 OBUser user = request.attrs().get(OBAttrs.USER);
 HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
 documentTypeServiceFactory.create(hostContext).sendDelete(documentTypeID.getId(), user,  request.attrs().get(OBAttrs.SESSION_ID));
 return Action.ok();
}

/**
* Save the document type in parameter
*
* @param request the incoming request
* @return an ok status
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result saveDocumentType(Request request) {

OBUser user = request.attrs().get(OBAttrs.USER);
HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

final JsonNode json = request.body().asJson();
if (json == null) {
return badRequest("Expecting Json data");
}

try {
 final DocumentType documentType = Json.fromJson(json, DocumentType.class);

 if (documentType != null) {
    // A name is required only for a new type; an update with a non-empty id passes even with no
    // name.
    if((documentType.getIdString() == null || documentType.getIdString().isEmpty()) &&
       (documentType.getName() == null || documentType.getName().isEmpty())) {
       return badRequest("DOCUMENT TYPE NAME cannot be empty");
    }
    documentTypeServiceFactory.create(hostContext).save(documentType, user, sessionID, true);
    return Action.ok(Json.toJson(documentType));
 }

}
catch (Exception e)
{
  // Any failure while binding or saving becomes a 500 carrying the exception message instead of
  // escaping the controller.
  return internalServerError(e.getMessage());
}

// Reached only when the JSON binds to null.
return badRequest();
}

/**
* This webservice will get all the ledger types, third part type and document types
*
* @param request the incoming request
* @return a JSON with the list of OB types
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result getOBTypes(final Request request) {
HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
Iterable<DocumentType> docTypes = documentTypeServiceFactory.create(hostContext).getAll();
   Iterable<LedgerType> ledgerTypes = ledgerTypeServiceFactory.create(hostContext).getAll();
   Iterable<ThirdPartType> thirdPartTypes = thirdPartTypeServiceFactory.create(hostContext).getAll();

final AppInformation appInformation = appInformationServiceFactory.create(hostContext).getAppInformation();

// With no app information stored, the default document type is sent as an empty string.
final OBTypesFacade obTypes = new OBTypesFacade(Lists.newArrayList(docTypes), Lists.newArrayList(thirdPartTypes), Lists.newArrayList(ledgerTypes), appInformation != null ? appInformation.getDefaultDocumentType(): "");

return Action.ok(Json.toJson(obTypes));
}

/**
* Change the default docType attribute to the one in parameter
* @param request
* @return an ok status
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result changeDefaultDocType(final Request request, String docType) {
HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
// The default is changed only for an id the service can find; an unknown or null id gives a 500,
// not a 400.
if(docType != null && documentTypeServiceFactory.create(hostContext).getByID(docType) != null){
   appInformationServiceFactory.create(hostContext).changeDefaultDocType(docType);
   return Action.ok(docType);
} else {
   return internalServerError();
}

}

/**
* Export methods
* @param request
* @return an ok status
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result exportDocumentType(final Request request, OBObjectID docTypeID) {
HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

// Uses getObjectId while the delete endpoints use getId on the same parameter type.
DocumentTypeContainer documentTypeContainer = documentTypeImportExportServiceFactory.create(hostContext).exportDocumentType(docTypeID.getObjectId());

if(documentTypeContainer != null) {
  // A null container from the export service is answered with a 500 and no body.
  return ok(Json.toJson(documentTypeContainer));
} else {
  return internalServerError();
}
}

/**
* Import methods
* @param request
* @return an ok status
* @throws OBException
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result importDocumentType(final Request request) throws OBException {
HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
OBUser user = request.attrs().get(OBAttrs.USER);
String pSessionID = request.attrs().get(OBAttrs.SESSION_ID);

final JsonNode json = request.body().asJson();
if(json == null) {
return badRequest("Expecting Json data");
}
// has() is true even for an explicit JSON null, which then binds to a null container.
if(!json.has("documentTypeContainer")) {
return badRequest("Missing parameter [documentTypeContainer]");
}

final DocumentTypeContainer documentTypeContainer = Json.fromJson(json.get("documentTypeContainer"), DocumentTypeContainer.class);

// Missing or null buyers becomes an empty list, so the import service never receives null for it.
String[] buyerConcerned = json.hasNonNull("buyers") ? Json.fromJson(json.get("buyers"), String[].class) : new String[0];

// Without dmsConnector the import runs with a null connector.
DMSConnector dmsConnector = json.has("dmsConnector") ? Json.fromJson(json.get("dmsConnector"), DMSConnector.class) : null;

// Arrays.asList gives a fixed-size view; the service cannot add or remove buyers.
List<String> buyers = Arrays.asList(buyerConcerned);
documentTypeImportExportServiceFactory.create(hostContext).importDocumentType(documentTypeContainer, user, pSessionID, dmsConnector, buyers);

return ok("Success");
}

/**
* Get the list of available attributes for a given Document Type
*
* @param request the incoming request
* @return Result
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result getDisplayableData(final Request request, final Optional<String> documentType) {
   // An absent documentType query value is passed on as null.
   return ok(Json.toJson(documentTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDisplayableData(request.attrs().get(OBAttrs.USER),
           documentType.orElse(null))));
}

/**
* Get the custom display of the user for a given display type and Document Type
*
* @param request the incoming request
* @return Result
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result getCustomDisplay(final Request request, final String displayType, final Optional<String> documentTypeID) {
HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
OBUser user = request.attrs().get(OBAttrs.USER);

CustomDisplay.DISPLAY_TYPE display = null;
if(displayType != null && !displayType.isEmpty()) {
   // A name that is not a DISPLAY_TYPE constant gives null.
   display = EnumUtils.getEnum(CustomDisplay.DISPLAY_TYPE.class, displayType);
}

if(display == null) {
   return badRequest("Missing parameter [displayType]");
}

return ok(Json.toJson(documentTypeServiceFactory.create(hostContext).getCustomDisplay(user, documentTypeID.orElse(null), display)));
}

/**
* Save the custom display of the user for a given Document Type
*
* @param request the incoming request
* @return Result
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result saveCustomDisplay(final Request request) {
HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
OBUser user = request.attrs().get(OBAttrs.USER);

final JsonNode json = request.body().asJson();
if(json == null) {
   return badRequest("Expecting Json data");
}
// has() is true for an explicit JSON null, so a null customDisplay can reach the service.
if(!json.has("customDisplay")) {
   return badRequest("Missing parameter [customDisplay]");
}

CustomDisplay customDisplay = Json.fromJson(json.get("customDisplay"), CustomDisplay.class);
// asText(null) yields null for a JSON null, so an explicit null and an absent field both save
// without a document type.
String documentTypeID = json.get("documentTypeID") != null ? json.get("documentTypeID").asText(null) : null;
documentTypeServiceFactory.create(hostContext).saveCustomDisplay(user, documentTypeID, customDisplay);

return ok();
}

/**
* get the display behavior object from document type object
*
* @param request the incoming request
* @return Result
* @throws OBObjectNotFoundException
*/
@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
public Result getDisplayBehavior(final Request request, OBObjectID docTypeID) throws OBObjectNotFoundException {

HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

// The null check comes after the context lookup but before any service is created, so a missing id
// never reaches the service.
if(docTypeID == null) {
   return badRequest("Missing parameter [docTypeID]");
}

return ok(Json.toJson(documentTypeServiceFactory.create(hostContext).getDisplayBehavior(docTypeID.getObjectId())));

}

}
