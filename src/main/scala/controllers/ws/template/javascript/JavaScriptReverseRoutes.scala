// @GENERATOR:play-routes-compiler

package controllers.ws.template.javascript

class ReverseWSThirdPartTemplate(_prefix: => String) {

  def _defaultPrefix: String = {
    // The by-name prefix is evaluated on each call, so an empty prefix yields "/" and a prefix of
    // "/" yields "".
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSTemplate(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSTranscod(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}
