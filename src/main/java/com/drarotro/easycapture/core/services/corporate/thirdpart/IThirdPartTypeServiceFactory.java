/*
 * Builds a third-party type service bound to one host context.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;

public interface IThirdPartTypeServiceFactory {
	IThirdPartTypeService create(HostContext hostContext);
}
