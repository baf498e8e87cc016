package src.console.injectors;

import com.drarotro.easycapture.OBGlobal;

import play.api.Configuration;
import play.api.Environment;
import play.api.inject.Binding;
import play.libs.pekko.PekkoGuiceSupport;

import scala.collection.Seq;

/**
 * Module binding OBGlobal eagerly so it is built at application start instead of on first
 * injection.
 */
public class OnStartApplicationInjector extends play.api.inject.Module implements PekkoGuiceSupport {

	@Override
	public Seq<Binding<?>> bindings(Environment environment, Configuration configuration) {
		return seq(bind(OBGlobal.class).toSelf().eagerly());
	}
}
