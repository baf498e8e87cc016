/*
 * Builds an accounting export template service bound to one HostContext.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountingExportTemplateServiceFactory {
	IAccountingExportTemplateService create(HostContext hostContext);
}
