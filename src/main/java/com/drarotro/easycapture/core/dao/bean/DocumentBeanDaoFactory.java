/*
 * Creates a DocumentBeanDao bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;

public interface DocumentBeanDaoFactory {
	DocumentBeanDao create(HostContext hostContext);
}
