/*
 * Stores third parts in the "thirdParts" collection of the host's database, using only the generic
 * MongoDAO operations.
 */
package com.drarotro.easycapture.core.dao.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class ThirdPartDAO extends MongoDAO<ThirdPart> {

	@Inject
	public ThirdPartDAO(@Assisted HostContext hostContext) {
		// The host context decides which database is used.
		super(hostContext, "thirdParts", ThirdPart.class);
	}
}
