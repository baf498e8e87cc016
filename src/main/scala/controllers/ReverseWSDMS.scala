// @GENERATOR:play-routes-compiler

package controllers

import java.util.Optional

import play.core.routing._
import play.core.routing.HandlerInvokerFactory._
import play.core.j._

import play.api.mvc._

/**
 * Reverse routes for the DMS endpoints: folders, configs, types, comments, documents and users.
 * Every method prefixes the by-name _prefix and the separator from _defaultPrefix, and only path
 * or query values vary between calls.
 */
class ReverseWSDMS(_prefix: => String) {

  def _defaultPrefix: String = {
    // Is empty when the prefix already ends in "/" and is "/" otherwise, so "/" and "/app" both
    // join cleanly with "ws/dms/...".
    if (_prefix.endsWith("/")) "" else "/"
  }

  def createDMSFolder(): Call = {
    
    // Same path as getDMSItems, but POST and with no query string.
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/folder")
  }

  def synchronizeDMSList(): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "ws/dms/list/synchronize")
  }

  def getDMSItems(dmsConfigID:String, idDMSFolder:Optional[String]): Call = {
    
    // queryString keeps list order, so dmsConfigID comes first: "c1" with folder "f2" gives
    // "/ws/dms/folder?dmsConfigID=c1&idDMSFolder=f2". An entry that unbinds to an empty string is
    // left out, along with its "&".
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/folder" + play.core.routing.queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("dmsConfigID", dmsConfigID)), Some(implicitly[QueryStringBindable[Optional[String]]].unbind("idDMSFolder", idDMSFolder)))))
  }

  def checkConnexion(): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "ws/dms/connexion/check")
  }

  def getTypeVariablesPOST(): Call = {
    
    // Uses POST on a fixed URL, unlike the GET routes under "ws/dms/type/list/<id>"; no argument
    // appears in the URL.
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/type/variable/list")
  }

  def createOBTypeFromDMSTypes(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/type/capture")
  }

  def validateDMSTask(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/task")
  }

  def getDMSWorkflow(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/workflow/list")
  }

  def absorbDocuments(idBuyer:String): Call = {
    
    // Fetches with GET and puts idBuyer in the path as one escaped segment.
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/document/list/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("idBuyer", idBuyer)))
  }

  def getDMSConfig(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/dmsConfig/list")
  }

  def deleteComment(): Call = {
    
    // Shares "ws/dms/comment" with saveComment (POST); this DELETE URL carries no comment id.
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/dms/comment")
  }

  def buildNewDMSMapping(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/type/mapping")
  }

  def getComments(id:String, idDMS:String): Call = {
    
    // Each value is escaped on its own and joined by a literal "/", so "a" and "b" give
    // "/ws/dms/comment/list/a/b".
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/comment/list/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("idDMS", idDMS)))
  }

  def sendManually(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/document/manual")
  }

  def deleteDMSConfig(dmsConfigID:String): Call = {
    
    // Adds a config id segment, whereas saveDMSConfig posts to the bare "ws/dms/dmsConfig" and
    // getDMSConfig reads "ws/dms/dmsConfig/list".
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/dms/dmsConfig/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("dmsConfigID", dmsConfigID)))
  }

  def getDMSUsers(dmsConfigID:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/user/list/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("dmsConfigID", dmsConfigID)))
  }

  def saveDMSConfig(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/dmsConfig")
  }

  def getDMSCaptureItems(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/list/captureItems")
  }

  def getDMSTypes(pDMSConfigID:String): Call = {
    
    // Adds a literal "list" segment before the id, while getDMSMetadatas puts two ids straight
    // under "ws/dms/type/".
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/type/list/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("pDMSConfigID", pDMSConfigID)))
  }

  def saveComment(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/comment")
  }

  def getDMSMetadatas(pDMSConfigID:String, id:String): Call = {
    
    // pDMSConfigID "c1" with id "t9" gives "/ws/dms/type/c1/t9".
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/type/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("pDMSConfigID", pDMSConfigID)) + "/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def getDMSList(dmsConfigID:String): Call = {
    
    // Sits under the same "ws/dms/list/" base as synchronizeDMSList (PUT) and getDMSCaptureItems
    // (GET), which use literal segments in place of the id.
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/list/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("dmsConfigID", dmsConfigID)))
  }

}
