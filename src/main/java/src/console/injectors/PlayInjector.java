package src.console.injectors;

import com.google.inject.AbstractModule;

import controllers.serializer.CustomJsonMapper;

public class PlayInjector extends AbstractModule {

	@Override
	protected void configure() {
		// Eager singleton: one shared CustomJsonMapper created at startup.
		bind(CustomJsonMapper.class).asEagerSingleton();

	}

}
