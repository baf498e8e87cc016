/*
 * Creates a BuyerDAO bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.corporate.buyer;

import com.drarotro.easycapture.context.HostContext;

public interface BuyerDAOFactory {
	BuyerDAO create(HostContext hostContext);
}
