/*
 * Stores document types in "documentTypes" using only the generic MongoDAO operations.
 */
package com.drarotro.easycapture.core.dao.corporate.types;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.template.DocumentType;

public class DocumentTypeDAO extends MongoDAO<DocumentType> {

	/**
	 * Has no injection annotations, so callers create it directly with a host context.
	 */
	public DocumentTypeDAO(HostContext hostContext) {
		super(hostContext, "documentTypes", DocumentType.class);
	}
}
