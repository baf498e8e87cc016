package com.drarotro.easycapture.core.services.translation;

/** Texts of conf/messages. */
public interface IMessagesI18n {

	String getMessage(String key);
}
