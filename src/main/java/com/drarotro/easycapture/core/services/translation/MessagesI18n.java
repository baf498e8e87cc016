/*
 * Looks up texts in Play's MessagesApi. Passing no preferred languages makes Play use the
 * application's default language, so each key gets the same text for every user.
 */
package com.drarotro.easycapture.core.services.translation;

import com.drarotro.easycapture.context.HostContext;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;

import javax.inject.Inject;

import play.i18n.MessagesApi;

public class MessagesI18n implements IMessagesI18n {

	private final MessagesApi messagesApi;

	@Inject
	public MessagesI18n(@Assisted HostContext hostContext, MessagesApi messagesApi) {
		this.messagesApi = messagesApi;
	}

	@Override
	public String getMessage(String key) {
		return messagesApi.preferred(Collections.emptyList()).at(key);
	}
}
