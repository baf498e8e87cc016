/*
 * Stores third-part types in "thirdPartTypes" using only the generic MongoDAO operations.
 */
package com.drarotro.easycapture.core.dao.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.part.ThirdPartType;

public class ThirdPartTypeDAO extends MongoDAO<ThirdPartType> {

	/**
	 * Has no injection annotations, so callers create it directly with a host context.
	 */
	public ThirdPartTypeDAO(HostContext hostContext) {
		super(hostContext, "thirdPartTypes", ThirdPartType.class);
	}
}
