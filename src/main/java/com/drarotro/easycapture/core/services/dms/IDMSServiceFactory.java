/*
 * Creates an IDMSService bound to one host context, so each host gets its own service.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.context.HostContext;

public interface IDMSServiceFactory {
	IDMSService create(HostContext hostContext);
}
