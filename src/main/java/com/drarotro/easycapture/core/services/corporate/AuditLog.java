/*
 * Writes a log entry whose message is the host's translation of an i18n key, a space, then the
 * object's name. For example, a key translated as "Buyer added" with name "X" gives "Buyer added
 * X". The host context is passed on each call, so one instance serves any host.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;

/** Logs a change: the key's message, then the object's name. */
public class AuditLog {

	private final ILogServiceFactory logServiceFactory;
	private final IMessagesI18nFactory messagesI18nFactory;

	@Inject
	public AuditLog(ILogServiceFactory logServiceFactory, IMessagesI18nFactory messagesI18nFactory) {
		this.logServiceFactory = logServiceFactory;
		this.messagesI18nFactory = messagesI18nFactory;
	}

	/**
	 * A null user logs with no login.
	 */
	public void log(HostContext hostContext, String key, String name, Log.ACTION action, Log.TOPIC topic, String targetID, OBUser user) {
		logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage(key) + " " + name, action, topic, targetID,
				user != null ? user.getLogin() : null));
	}
}
