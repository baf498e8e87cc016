/*
 * Creates a ThirdPartDAO bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;

public interface ThirdPartDAOFactory {
	ThirdPartDAO create(HostContext hostContext);
}
