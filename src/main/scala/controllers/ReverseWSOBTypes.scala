// @GENERATOR:play-routes-compiler

package controllers

import java.util.Optional

import models.request.OBObjectID

import play.core.routing._
import play.core.routing.HandlerInvokerFactory._
import play.core.j._

import play.api.mvc._

/**
 * Reverse routes for the document, ledger and third-party type endpoints and for per-user display
 * settings. Each method returns a Call built from the by-name _prefix, a separator and a fixed
 * path, plus escaped path segments or query values.
 */
class ReverseWSOBTypes(_prefix: => String) {

  def _defaultPrefix: String = {
    // Is empty when the prefix already ends in "/" and is "/" otherwise, so the join never doubles
    // or drops the slash.
    if (_prefix.endsWith("/")) "" else "/"
  }

  def changeDefaultDocType(documentType:String): Call = {
    
    // Takes documentType as a plain String, while deleteDocumentType and exportDocumentType bind
    // an OBObjectID through its PathBindable.
    Call("PUT", _prefix + { _defaultPrefix } + "ws/type/documentType/default/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("documentType", documentType)))
  }

  def getLedgerType(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/ledgerType/list")
  }

  def getThirdPartTypeFromBuyer(buyerID:OBObjectID): Call = {
    
    // Adds a buyer id segment to the path that getThirdPartType reads bare and saveThirdPartType
    // posts to.
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/thirdPartType/" + play.core.routing.dynamicString(implicitly[PathBindable[OBObjectID]].unbind("buyerID", buyerID)))
  }

  def saveThirdPartType(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/type/thirdPartType")
  }

  def saveCustomDisplay(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/type/user/profile/customDisplay")
  }

  def getCustomDisplay(displayType:String, documentTypeID:Optional[String]): Call = {
    
    // The query keeps this order: "grid" with an Optional that unbinds to an empty string gives
    // ".../customDisplay?displayType=grid". saveCustomDisplay posts to the same path with no
    // query.
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/user/profile/customDisplay" + play.core.routing.queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("displayType", displayType)), Some(implicitly[QueryStringBindable[Optional[String]]].unbind("documentTypeID", documentTypeID)))))
  }

  def deleteThirdPartType(thirdPartType:OBObjectID): Call = {
    
    // The id segment comes from the OBObjectID PathBindable; the same base path serves GET and
    // POST without an id.
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/type/thirdPartType/" + play.core.routing.dynamicString(implicitly[PathBindable[OBObjectID]].unbind("thirdPartType", thirdPartType)))
  }

  def saveLedgerType(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/type/ledgerType")
  }

  def importDocumentType(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/type/import")
  }

  def getThirdPartType(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/thirdPartType")
  }

  def exportDocumentType(documentType:OBObjectID): Call = {
    
    // GET with an id segment under "ws/type/export/"; importDocumentType posts to the separate
    // "ws/type/import" path with no id.
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/export/" + play.core.routing.dynamicString(implicitly[PathBindable[OBObjectID]].unbind("documentType", documentType)))
  }

  def getDisplayableData(documentTypeID:Optional[String]): Call = {
    
    // The only parameter is optional. If it unbinds to an empty string, queryString returns "" and
    // the URL ends at "displayableData".
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/user/profile/displayableData" + play.core.routing.queryString(List(Some(implicitly[QueryStringBindable[Optional[String]]].unbind("documentTypeID", documentTypeID)))))
  }

  def getOBTypes(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/list")
  }

  def getDisplayBehavior(docTypeID:OBObjectID): Call = {
    
    // The path contains the hyphenated literal "display-behavior"; only the trailing id varies.
    Call("GET", _prefix + { _defaultPrefix } + "ws/type/documentType/display-behavior/" + play.core.routing.dynamicString(implicitly[PathBindable[OBObjectID]].unbind("docTypeID", docTypeID)))
  }

  def saveDocumentType(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/type/documentType")
  }

  def deleteDocumentType(documentType:OBObjectID): Call = {
    
    // DELETE with an id, while saveDocumentType posts to the bare "ws/type/documentType".
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/type/documentType/" + play.core.routing.dynamicString(implicitly[PathBindable[OBObjectID]].unbind("documentType", documentType)))
  }

  def deleteLedgerType(ledgerType:OBObjectID): Call = {
    
    // Removes by id under the "ws/type/ledgerType/" base that saveLedgerType posts to; the list
    // lives at "ws/type/ledgerType/list".
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/type/ledgerType/" + play.core.routing.dynamicString(implicitly[PathBindable[OBObjectID]].unbind("ledgerType", ledgerType)))
  }

}
