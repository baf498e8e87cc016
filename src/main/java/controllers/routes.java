/*
 * Gathers one static reverse-route object per controller under the controller's own name, so other
 * code can reach it as routes.<Name>. A nested class holds the matching JavaScript reverse
 * routers, built the same way.
 */
package controllers;

import router.RoutesPrefix;

/**
 * The lowercase class name is what code elsewhere refers to, so renaming it or its fields breaks
 * those references.
 */
public class routes {
  
  /**
   * All fields are public static final and are built once, when the class is first initialized.
   * Each constructor receives the result of its own RoutesPrefix.byNamePrefix() call made at that
   * moment.
   */
  public static final controllers.ReverseAssets Assets = new controllers.ReverseAssets(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSInvoices WSInvoices = new controllers.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSAccounts WSAccounts = new controllers.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSMaintenance WSMaintenance = new controllers.ReverseWSMaintenance(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSTrash WSTrash = new controllers.ReverseWSTrash(RoutesPrefix.byNamePrefix());
  /**
   * Reverse-route object for the WSocket controller, whose socket and getGateways methods are
   * shown above.
   */
  public static final controllers.ReverseWSocket WSocket = new controllers.ReverseWSocket(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSCapture WSCapture = new controllers.ReverseWSCapture(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSDMS WSDMS = new controllers.ReverseWSDMS(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSOBTypes WSOBTypes = new controllers.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSScript WSScript = new controllers.ReverseWSScript(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSApiKey WSApiKey = new controllers.ReverseWSApiKey(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSThirdParts WSThirdParts = new controllers.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSOutputConnectors WSOutputConnectors = new controllers.ReverseWSOutputConnectors(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSLogs WSLogs = new controllers.ReverseWSLogs(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSFTP WSFTP = new controllers.ReverseWSFTP(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSUsers WSUsers = new controllers.ReverseWSUsers(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSDocuments WSDocuments = new controllers.ReverseWSDocuments(RoutesPrefix.byNamePrefix());
  /**
   * Adding a controller here means adding a matching entry in the javascript class below, since
   * the two lists mirror each other entry for entry.
   */
  public static final controllers.ReverseWSConfiguration WSConfiguration = new controllers.ReverseWSConfiguration(RoutesPrefix.byNamePrefix());

  /**
   * Static nested holder for the controllers.javascript reverse routers, reached as
   * routes.javascript.<Name>. Its fields are initialized only when this nested class is first
   * used, not together with the outer class.
   */
  public static class javascript {
    
    /**
     * These JavaScript reverse routers get the same prefix call as their counterparts in the outer
     * class.
     */
    public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSInvoices WSInvoices = new controllers.javascript.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSAccounts WSAccounts = new controllers.javascript.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSMaintenance WSMaintenance = new controllers.javascript.ReverseWSMaintenance(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.javascript.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSTrash WSTrash = new controllers.javascript.ReverseWSTrash(RoutesPrefix.byNamePrefix());
    /**
     * JavaScript counterpart of the WSocket reverse-route object above.
     */
    public static final controllers.javascript.ReverseWSocket WSocket = new controllers.javascript.ReverseWSocket(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSCapture WSCapture = new controllers.javascript.ReverseWSCapture(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSDMS WSDMS = new controllers.javascript.ReverseWSDMS(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSOBTypes WSOBTypes = new controllers.javascript.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSScript WSScript = new controllers.javascript.ReverseWSScript(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSApiKey WSApiKey = new controllers.javascript.ReverseWSApiKey(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSThirdParts WSThirdParts = new controllers.javascript.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSOutputConnectors WSOutputConnectors = new controllers.javascript.ReverseWSOutputConnectors(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSLogs WSLogs = new controllers.javascript.ReverseWSLogs(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSFTP WSFTP = new controllers.javascript.ReverseWSFTP(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSUsers WSUsers = new controllers.javascript.ReverseWSUsers(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSDocuments WSDocuments = new controllers.javascript.ReverseWSDocuments(RoutesPrefix.byNamePrefix());
    /**
     * Last entry, mirroring WSConfiguration in the outer class; keep both lists in the same order
     * when adding or removing a controller.
     */
    public static final controllers.javascript.ReverseWSConfiguration WSConfiguration = new controllers.javascript.ReverseWSConfiguration(RoutesPrefix.byNamePrefix());
  }

}
