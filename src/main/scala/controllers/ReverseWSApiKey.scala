// @GENERATOR:play-routes-compiler

package controllers

import play.core.routing._
import play.core.routing.HandlerInvokerFactory._
import play.core.j._

import play.api.mvc._

/**
 * Builds Play Call values (an HTTP method plus a URL; nothing is sent) for the API key endpoints.
 * _prefix is by-name, so it is read again on every call and a changed prefix shows up in later
 * URLs.
 */
class ReverseWSApiKey(_prefix: => String) {

  def _defaultPrefix: String = {
    // Adds a slash only when the prefix lacks one, so "/" gives "/ws/apikey/list" and "/app" gives
    // "/app/ws/apikey/list".
    if (_prefix.endsWith("/")) "" else "/"
  }

  def deleteApiKey(id:String): Call = {
    
    // Shares the "ws/apikey/<value>" shape with getApiKey's short form and differs only by method,
    // DELETE against POST.
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/apikey/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def getAllApiKey(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/apikey/list")
  }

  def getApiKey(name:String, expiration:Long): Call = {
  
    (name, expiration) match {

      // the route without an expiration segment is used when expiration is -1
      case (name, expiration) if expiration == -1 =>
        // Records the fixed expiration of -1 in a ReverseRouteContext. The URL built next carries
        // only the name, so "abc" gives "/ws/apikey/abc".
        implicit lazy val _rrc = new ReverseRouteContext(Map(("expiration", -1))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "ws/apikey/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("name", name)))

      case (name, expiration) =>
        // Any other value, negative ones included, adds a second segment bound under the key
        // "expirationDate": "abc" with 3600 gives "/ws/apikey/abc/3600".
        Call("POST", _prefix + { _defaultPrefix } + "ws/apikey/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("name", name)) + "/" + play.core.routing.dynamicString(implicitly[PathBindable[Long]].unbind("expirationDate", expiration)))

    }
  
  }

}
