/*
 * Creates an AppInformationDAO bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.context.HostContext;

public interface AppInformationDAOFactory {
	AppInformationDAO create(HostContext hostContext);
}
