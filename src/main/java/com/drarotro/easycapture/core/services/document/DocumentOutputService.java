/*
 * Prepares a document's output record before export: it looks up the output connectors that match
 * the document's buyer, document type and trigger, and stores their ids as pending. It also sets
 * the states to apply on success and on failure and clears any previous error message.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentOutputs;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.AOutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.services.connectors.IOutputConnectorService;
import com.drarotro.easycapture.core.services.connectors.IOutputConnectorServiceFactory;
import com.drarotro.easycapture.core.services.output.ManageOutputService;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;

public class DocumentOutputService implements IDocumentOutputService {

	private final IOutputConnectorService outputConnectorService;

	@Inject
	public DocumentOutputService(@Assisted HostContext hostContext, IOutputConnectorServiceFactory outputConnectorServiceFactory) {
		this.outputConnectorService = outputConnectorServiceFactory.create(hostContext);
	}

	/**
	 * The hostContext parameter is unused, because connectors come from the service built at
	 * construction. The template's document type takes precedence over the bean's. The outputs
	 * object is only modified here; nothing is saved.
	 */
	@Override
	public void initOutput(HostContext hostContext, DocumentBean bean, DocumentState successState, DocumentState failState, OutputTrigger trigger, Template template) {
		DocumentOutputs outputs = ManageOutputService.outputsOf(bean);
		String buyerID = bean.getBuyer() != null ? bean.getBuyer().getIdString() : null;
		String documentType = template != null ? template.getDocumentType() : bean.getDocumentType();
		// A mutable copy is stored, because Stream.toList returns an unmodifiable list.
		outputs.setPendingConnectors(new ArrayList<>(outputConnectorService.getConnectors(buyerID, documentType, trigger).stream()
				.map(AOutputConnector::getIdString).toList()));
		outputs.setSuccessState(successState);
		outputs.setFailState(failState);
		outputs.setErrorMessage(null);
	}
}
