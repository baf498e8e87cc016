/*
 * Guice assisted factory that builds a UserDAO for one host.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;

public interface UserDAOFactory {
	UserDAO create(HostContext hostContext);
}
