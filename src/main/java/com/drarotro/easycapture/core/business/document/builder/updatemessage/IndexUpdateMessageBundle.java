package com.drarotro.easycapture.core.business.document.builder.updatemessage;

import java.util.ArrayList;
import java.util.List;

/** A batch of template changes; the last one of a session applies them all. */
public class IndexUpdateMessageBundle {

	private List<IndexUpdateMessage> messages = new ArrayList<>();

	public List<IndexUpdateMessage> getMessages() { return messages; }
	public void setMessages(List<IndexUpdateMessage> messages) { this.messages = messages; }
}
