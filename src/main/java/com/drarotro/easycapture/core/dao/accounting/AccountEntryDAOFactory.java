/*
 * Creates an AccountEntryDAO bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface AccountEntryDAOFactory {
	AccountEntryDAO create(HostContext hostContext);
}
