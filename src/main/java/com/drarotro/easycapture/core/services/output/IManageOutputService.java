package com.drarotro.easycapture.core.services.output;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/** Runs the outputs of documents and answers what was sent where. */
public interface IManageOutputService {

	/** Fills the output information (never null afterwards); accepts a null bean. */
	CompletionStage<DocumentBean> fillOutputInformation(DocumentBean bean, OBUser user);

	/** Runs the pending connectors, then saves; unless manual, sets the success or fail state and unlocks. */
	CompletionStage<DocumentBean> sendOutput(DocumentBean bean, OBUser user, boolean manual, boolean synchrone);

	/** Sends the documents through that connector in the background, keeping their state. */
	void exportDocuments(String[] ids, String connectorID, OBUser user);

	/** Validated documents the user may see that the connector did not send (its buyers and type unless given). */
	DocumentInfoContainer getDocumentToExport(OBUser user, int limit, int page, String buyer, String documentType, String connectorID);

	/** Per document id, what prevents exporting its account entries (empty when nothing). */
	CompletionStage<Map<String, List<String>>> checkAccountingExport(String[] ids);
}
