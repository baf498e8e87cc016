/*
 * Guice assisted factory that builds a GroupDAO for one host.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;

public interface GroupDAOFactory {
	GroupDAO create(HostContext hostContext);
}
