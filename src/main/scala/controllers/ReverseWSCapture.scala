// @GENERATOR:play-routes-compiler

package controllers

import java.util.Optional

import models.request.OBObjectID

import play.core.routing._
import play.core.routing.HandlerInvokerFactory._
import play.core.j._

import play.api.mvc._

/**
 * Reverse routes for the capture, licence and general application endpoints. Each method joins the
 * by-name _prefix, the separator from _defaultPrefix and a fixed path, then returns a Call without
 * performing any request.
 */
class ReverseWSCapture(_prefix: => String) {

  def _defaultPrefix: String = {
    // Is empty when the prefix already ends in "/" and is "/" otherwise, so the join never doubles
    // a slash or leaves one out.
    if (_prefix.endsWith("/")) "" else "/"
  }

  def editAppInformation(): Call = {
    
    // Uses the same path as getAppInformation; only the method differs, PUT here and GET there.
    Call("PUT", _prefix + { _defaultPrefix } + "ws/general/appInformation")
  }

  def getMachineID(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/licence/machineID")
  }

  def getInfoServer(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/serverInformation")
  }

  def saveAgreement(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/capture/agreement")
  }

  def getProgressionState(pIndicator:String): Call = {
    
    // dynamicString escapes pIndicator as a single path segment, so "abc" gives
    // "/ws/capture/progression/abc".
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/progression/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("pIndicator", pIndicator)))
  }

  def getInstanceStats(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/serverStats")
  }

  def unRegisterClient(): Call = {
    
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/general/unRegisterClient")
  }

  def getLicenceInfos(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/licence")
  }

  def getMaintenanceLogs(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/maintenanceLogs")
  }

  def getPublicKey(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/publicKey")
  }

  def getIOBTemplate(typeID:OBObjectID): Call = {
    
    // typeID is turned into text by whatever PathBindable[OBObjectID] is in implicit scope;
    // without one in scope, this does not compile.
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/convert/obtemplate/" + play.core.routing.dynamicString(implicitly[PathBindable[OBObjectID]].unbind("typeID", typeID)))
  }

  def getObjectID(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/objectID")
  }

  def forceResetProgression(pIndicator:String): Call = {
    
    // Differs from getProgressionState by the literal "reset" segment before the value and by
    // using PUT.
    Call("PUT", _prefix + { _defaultPrefix } + "ws/capture/progression/reset/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("pIndicator", pIndicator)))
  }

  def removeSession(): Call = {
    
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/capture/session")
  }

  def getAppInformation(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/appInformation")
  }

  def addNewLicence(): Call = {
    
    // Shares "ws/licence" with getLicenceInfos; POST here, GET there.
    Call("POST", _prefix + { _defaultPrefix } + "ws/licence")
  }

  def killHostContext(hostContextToKill:Optional[String]): Call = {
    
    // The path has no trailing slash and the value goes into the query string. If the Optional
    // unbinds to an empty string, queryString drops it and no "?" is added; otherwise the URL ends
    // like "?hostContextToKill=h1".
    Call("PUT", _prefix + { _defaultPrefix } + "ws/capture/hostContext/kill" + play.core.routing.queryString(List(Some(implicitly[QueryStringBindable[Optional[String]]].unbind("hostContextToKill", hostContextToKill)))))
  }

  def getSessions(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/session/list")
  }

}
