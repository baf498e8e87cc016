// @GENERATOR:play-routes-compiler

package controllers

/**
 * The prefix is passed by name and never stored, so it is evaluated again on every call to
 * _defaultPrefix; a prefix that changes at runtime is seen on the next call.
 */
class ReverseAssets(_prefix: => String) {

  def _defaultPrefix: String = {
    // Yields the separator to put between the prefix and a route path so that the two join with
    // one slash: prefix "/" gives "", "/api" gives "/", and an empty prefix gives "/" because ""
    // does not end with "/".
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSInvoices(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSAccounts(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSMaintenance(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSAnalyticalBreakdown(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSTrash(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSocket(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSScript(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSThirdParts(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSOutputConnectors(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSLogs(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSFTP(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSDocuments(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}

class ReverseWSConfiguration(_prefix: => String) {

  /**
   * Same rule as the other classes here: only a trailing slash on the prefix suppresses the added
   * separator.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}
