/*
 * Guice assisted factory that builds an OBAPIKeyDAO for one host.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;

public interface OBAPIKeyDAOFactory {
	OBAPIKeyDAO create(HostContext hostContext);
}
