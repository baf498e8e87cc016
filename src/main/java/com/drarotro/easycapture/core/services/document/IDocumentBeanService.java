package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

import java.io.File;
import java.util.List;

/** Documents as stored objects: files, trash, duplicates, removal. */
public interface IDocumentBeanService {

	File getFileById(String fileId);

	boolean putInTrash(List<DocumentBean> beans, DocumentState state, OBUser user);

	boolean putInTrash(DocumentBean bean, DocumentState state, OBUser user);

	DocumentBean getDocById(String id);

	/** Other documents of the buyer and third party (not in the trash) whose key indexes equal these. */
	List<DocumentInformation> getDuplicatedDocuments(String documentID, String parentTemplateID, String buyerID,
			String thirdPartID, FlatDocumentIndexes indexes);

	/** Records on the bean the documents it duplicates (does not save). */
	void checkDuplicate(DocumentBean bean, Template template);

	void flushTrash(OBUser user);

	/** False if it is not in the trash. */
	boolean deleteDocument(String id, OBUser user);

	void restoreDocumentsFromTrash(List<String> ids, OBUser user);

	void deleteWastedDocumentsInTrash();

	boolean remove(String id, boolean toTrash, boolean log, boolean notify);
}
