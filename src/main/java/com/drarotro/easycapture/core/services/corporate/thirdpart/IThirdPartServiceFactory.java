/*
 * Builds a third-party service bound to one host context.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;

public interface IThirdPartServiceFactory {
	IThirdPartService create(HostContext hostContext);
}
