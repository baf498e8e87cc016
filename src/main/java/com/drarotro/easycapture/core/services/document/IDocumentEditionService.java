package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorSingleDocumentResponse;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletionStage;

/** Changes to the pages of documents and their reinterpretation. */
public interface IDocumentEditionService {

	/** Only for a document locked by this session. */
	boolean rotatePDFPage(String id, HashMap<Integer, Integer> rotations, OBUser user, String sessionID) throws IOException;

	/** Null when the document can not be reinterpreted. */
	CompletionStage<InterpretOrchestratorSingleDocumentResponse> reinterpretOneDocument(OBUser user, String id,
			String sessionID, boolean doOnlyDocumentAlreadyOnReinterpretation, boolean forceInterpretation,
			boolean highPriority) throws OBException;

	/** One new document per page range [from, to] (1-based, inclusive); the source goes to the trash. */
	CompletionStage<List<DocumentBean>> splitPDF(OBUser user, String id, String[][] pageCouples, boolean reinterpret,
			boolean highPriority);

	CompletionStage<DocumentBean> mergePDF(OBUser user, List<String> ids, boolean reinterpret, boolean highPriority,
			String buyerID, boolean trashSources);
}
