/*
 * Builds a buyer service bound to one HostContext.
 */
package com.drarotro.easycapture.core.services.corporate.buyer;

import com.drarotro.easycapture.context.HostContext;

public interface IBuyerServiceFactory {
	IBuyerService create(HostContext hostContext);
}
