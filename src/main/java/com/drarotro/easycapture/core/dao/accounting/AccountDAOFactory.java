/*
 * Creates an AccountDAO bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface AccountDAOFactory {
	AccountDAO create(HostContext hostContext);
}
