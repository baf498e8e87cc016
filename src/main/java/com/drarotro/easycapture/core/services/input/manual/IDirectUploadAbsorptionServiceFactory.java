/*
 * Factory giving the IDirectUploadAbsorptionService bound to one host's context.
 */
package com.drarotro.easycapture.core.services.input.manual;

import com.drarotro.easycapture.context.HostContext;

public interface IDirectUploadAbsorptionServiceFactory {
	IDirectUploadAbsorptionService create(HostContext hostContext);
}
