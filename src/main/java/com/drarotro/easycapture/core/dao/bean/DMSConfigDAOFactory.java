/*
 * Creates a DMSConfigDAO bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;

public interface DMSConfigDAOFactory {
	DMSConfigDAO create(HostContext hostContext);
}
