/*
 * Contract for deleting, on a user's behalf, a list of documents in error, with a boolean result.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IDocumentErrorDeleteService {

	boolean deleteErrorDocuments(List<DocumentInformation> documents, OBUser user);
}
