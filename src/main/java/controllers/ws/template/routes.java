/*
 * Holds Play reverse-route objects for the three template controllers in this package, each built
 * with the prefix from RoutesPrefix.byNamePrefix(). The top-level fields serve server-side reverse
 * routing, and the nested javascript class holds a matching set for script-side routing.
 */
package controllers.ws.template;

import router.RoutesPrefix;

public class routes {
  
  /**
   * Being static final, these objects are built and read the prefix once, when the class is first
   * initialized.
   */
  public static final controllers.ws.template.ReverseWSThirdPartTemplate WSThirdPartTemplate = new controllers.ws.template.ReverseWSThirdPartTemplate(RoutesPrefix.byNamePrefix());
  public static final controllers.ws.template.ReverseWSTemplate WSTemplate = new controllers.ws.template.ReverseWSTemplate(RoutesPrefix.byNamePrefix());
  public static final controllers.ws.template.ReverseWSTranscod WSTranscod = new controllers.ws.template.ReverseWSTranscod(RoutesPrefix.byNamePrefix());

  /**
   * Holds one object per controller, from the javascript subpackage, for the same three
   * controllers as the fields above.
   */
  public static class javascript {
    
    public static final controllers.ws.template.javascript.ReverseWSThirdPartTemplate WSThirdPartTemplate = new controllers.ws.template.javascript.ReverseWSThirdPartTemplate(RoutesPrefix.byNamePrefix());
    public static final controllers.ws.template.javascript.ReverseWSTemplate WSTemplate = new controllers.ws.template.javascript.ReverseWSTemplate(RoutesPrefix.byNamePrefix());
    public static final controllers.ws.template.javascript.ReverseWSTranscod WSTranscod = new controllers.ws.template.javascript.ReverseWSTranscod(RoutesPrefix.byNamePrefix());
  }

}
