/*
 * Stores API keys in the "apiKeys" collection of one host, with only the generic MongoDAO
 * operations; OBAPIKeyDAOFactory supplies the host context.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

/** API keys of the users of a host. */
public class OBAPIKeyDAO extends MongoDAO<OBAPIKey> {

	@Inject
	public OBAPIKeyDAO(@Assisted HostContext hostContext) {
		super(hostContext, "apiKeys", OBAPIKey.class);
	}
}
