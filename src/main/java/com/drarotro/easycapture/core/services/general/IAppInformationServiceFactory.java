/*
 * Factory giving the IAppInformationService that works on one host's context.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.context.HostContext;

public interface IAppInformationServiceFactory {
	IAppInformationService create(HostContext hostContext);
}
