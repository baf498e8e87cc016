/*
 * Contract of the document service. Filtered and id-based lists come back as
 * DocumentInfoContainer, and single beans are read and saved by id. getFilteredInvoiceDocs and
 * checkAccountingExport complete asynchronously through CompletionStage.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.TextZone;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/** Documents as the users see them: lists, text, validation and export. */
public interface IDocumentService {

	/** Page 0-based (limit <= 0: all); state: names separated by commas; inTrash: only the trash, else none of it. */
	CompletionStage<DocumentInfoContainer> getFilteredInvoiceDocs(OBUser user, int limit, int page, String buyer,
			String documentType, String state, USER_DISPLAY display, String text, String taskID, String sortColumn,
			Boolean sortAscending, boolean inTrash);

	/**
	 * One container for the ids given, read for that user.
	 */
	DocumentInfoContainer getByIDs(OBUser user, String[] ids);

	/**
	 * Takes limit and page like getFilteredInvoiceDocs, plus the connectorID of the export.
	 */
	DocumentInfoContainer getDocumentToExport(OBUser user, int limit, int page, String buyer, String documentType,
			String connectorID);

	DocumentBean refreshBuyerAndThirdPart(String id);

	DocumentBean getDocument(String id);

	void save(DocumentBean bean);

	void unlockFromUser(String login, String sessionID);

	/**
	 * The page number and the rectangle together select the area whose text is returned.
	 */
	String getTextFromZone(String id, int page, Rectangle zone);

	/** Case and spaces ignored. */
	List<TextZone> searchTextOnDocument(String id, String text);

	/**
	 * Each result pairs a DocumentState with a String.
	 */
	List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user);

	void exportDocuments(String[] ids, String connectorID, OBUser user);

	Iterable<DocumentBean> getDocumentExportNotSend(String[] ids);

	/**
	 * Builds DocumentInformation entries for the user from the beans; taskID, withLocked and the
	 * long bounds from and to also take part.
	 */
	List<DocumentInformation> documentsBeanToDocumentInformation(Iterable<DocumentBean> beans, OBUser user,
			String taskID, boolean withLocked, long from, long to);

	/**
	 * Completes with lists of Strings grouped under String keys.
	 */
	CompletionStage<Map<String, List<String>>> checkAccountingExport(String[] ids);
}
