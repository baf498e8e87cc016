/*
 * Factory giving the IDMSAbsorptionService that works on one host's context.
 */
package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.easycapture.context.HostContext;

public interface IDMSAbsorptionServiceFactory {
	IDMSAbsorptionService create(HostContext hostContext);
}
