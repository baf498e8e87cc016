package com.drarotro.easycapture.core.services.license;

import com.drarotro.easycapture.core.model.licence.LicenceInfo;

/** Client of the licence server (bound to the stand-in stubs.licence.LicenceServerStandIn). */
public interface ILicenceServerClient {

	/** The licence granted to the key for this machine, or null when refused. */
	LicenceInfo activate(String activationKey, String machineID);
}
