/*
 * Factory giving the IDocumentTypeImportExportService bound to one host's context.
 */
package com.drarotro.easycapture.core.services.document.importexport;

import com.drarotro.easycapture.context.HostContext;

public interface IDocumentTypeImportExportServiceFactory {
	IDocumentTypeImportExportService create(HostContext hostContext);
}
