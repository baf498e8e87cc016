/*
 * Creates an IBundleService bound to one given HostContext.
 */
package com.drarotro.easycapture.core.services.accounting.bundle;

import com.drarotro.easycapture.context.HostContext;

public interface IBundleServiceFactory {
	IBundleService create(HostContext hostContext);
}
