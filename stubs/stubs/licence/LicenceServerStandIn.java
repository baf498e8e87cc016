// Stand-in for the licence server (online key activation): it refuses every key, so no licence is ever granted here.
// Bound to ILicenceServerClient in PlayInjector.
package stubs.licence;

import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.services.license.ILicenceServerClient;

public class LicenceServerStandIn implements ILicenceServerClient {

	@Override
	public LicenceInfo activate(String activationKey, String machineID) {
		return null;
	}
}
