package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.template.Template;

/** Chooses the outputs a validated document goes through. */
public interface IDocumentOutputService {

	/** Marks the active connectors of the buyer and type for the trigger as pending, with both end states; no save. */
	void initOutput(HostContext hostContext, DocumentBean bean, DocumentState successState, DocumentState failState, OutputTrigger trigger, Template template);
}
