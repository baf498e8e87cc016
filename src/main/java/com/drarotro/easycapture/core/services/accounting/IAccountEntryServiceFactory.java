/*
 * Factory that gives an account entry service for a host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountEntryServiceFactory {
	IAccountEntryService create(HostContext hostContext);
}
