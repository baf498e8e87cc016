/*
 * A command message that carries the document beans produced by an interpretation.
 */
package com.drarotro.easycapture.core.actors.context.interpret;

import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.Collection;

/** The documents resulting from an interpretation. */
public record InterpretOrchestratorSingleDocumentResponse(Collection<DocumentBean> documentBeans) implements OBCommand {
	/**
	 * Returns the record's own collection, so a caller that modifies it changes the message.
	 */
	public Collection<DocumentBean> getDocumentBeans() {
		return documentBeans;
	}
}
