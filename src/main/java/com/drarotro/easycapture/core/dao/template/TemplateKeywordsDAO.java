/*
 * Stores template keyword records in the "templateKeywords" collection of a host, adding nothing
 * to the generic MongoDAO operations.
 */
package com.drarotro.easycapture.core.dao.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.template.TemplateKeywords;

public class TemplateKeywordsDAO extends MongoDAO<TemplateKeywords> {

	public TemplateKeywordsDAO(HostContext hostContext) {
		super(hostContext, "templateKeywords", TemplateKeywords.class);
	}
}
