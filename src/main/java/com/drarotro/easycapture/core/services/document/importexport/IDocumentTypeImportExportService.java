/*
 * Contract for packing a document type with its templates and third-party types into a
 * DocumentTypeContainer, and for unpacking one.
 */
package com.drarotro.easycapture.core.services.document.importexport;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentTypeContainer;

import org.bson.types.ObjectId;

import java.util.List;

public interface IDocumentTypeImportExportService {

	/**
	 * The implementation returns null when no document type has that id.
	 */
	DocumentTypeContainer exportDocumentType(ObjectId documentTypeID);

	/** New ids; the DMS connector (optional) is given the buyers. */
	void importDocumentType(DocumentTypeContainer container, OBUser user, String sessionID, DMSConnector dmsConnector, List<String> buyers) throws OBException;
}
