/*
 * Factory that gives an entry builder service for a host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountEntryBuilderServiceFactory {
	IAccountEntryBuilderService create(HostContext hostContext);
}
