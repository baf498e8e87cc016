// @GENERATOR:play-routes-compiler

package controllers

import play.core.routing._
import play.core.routing.HandlerInvokerFactory._
import play.core.j._

import play.api.mvc._

/**
 * Reverse routes for user, group, rights and authentication endpoints. Each method joins the
 * by-name _prefix, a separator and a fixed path into a Call; several paths are shared and differ
 * only by HTTP method.
 */
class ReverseWSUsers(_prefix: => String) {

  def _defaultPrefix: String = {
    // Is empty when the prefix already ends in "/" and is "/" otherwise; "/app" gives
    // "/app/ws/user".
    if (_prefix.endsWith("/")) "" else "/"
  }

  def getPageRight(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/pageRight")
  }

  def deleteUser(id:String): Call = {
    
    // Builds the same "ws/user/<value>" URL as getUserByID. Only the method (DELETE against GET)
    // and the key name given to unbind differ.
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/user/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def checkKeepConnexionActivated(): Call = {
    
    // Shares "ws/user/keepConnexion" with setKeepConnexion; GET reads here and PUT writes there.
    // The authentication pair follows the same pattern.
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/keepConnexion")
  }

  def editGroup(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/user/group")
  }

  /**
   * GET on the bare "ws/user"; editUser uses POST on the same path, and neither carries a user id.
   */
  def getUser(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user")
  }

  def getActionRight(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/actionRight")
  }

  def getGroups(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/group/list")
  }

  def setAuthentification(): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "ws/user/authentication")
  }

  def deleteGroup(id:String): Call = {
    
    // Adds the group id segment to "ws/user/group", the path that editGroup posts to without an
    // id.
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/user/group/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def changePassword(): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "ws/user/changePassword")
  }

  def setKeepConnexion(): Call = {
    
    Call("PUT", _prefix + { _defaultPrefix } + "ws/user/keepConnexion")
  }

  def getUsers(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/list")
  }

  def editUser(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "ws/user")
  }

  def checkAuthentificationActivated(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/authentication")
  }

  def getUserByID(userID:String): Call = {
    
    // The userID "u1" gives "/ws/user/u1", the same URL deleteUser builds for the same value.
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("userID", userID)))
  }

  def getTokenAuthentication(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/tokenAuthentication")
  }

  def getUserTypes(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/user/type/list")
  }

}
