package com.drarotro.easycapture.core.business.document.builder.updatemessage;

/** One change of a template (see UpdateIndexMessageDeserializer). */
public record IndexUpdateMessage(IndexUpdateMessageKey indexUpdateMessageKey, String indexUpdateId, Object value) {
}
