/*
 * Creates an IAccountingImportService bound to one given HostContext.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountingImportServiceFactory {
	IAccountingImportService create(HostContext hostContext);
}
