/*
 * Builds a third-party importer service bound to one host context.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart.importer;

import com.drarotro.easycapture.context.HostContext;

public interface IThirdPartImporterServiceFactory {
	IThirdPartImporterService create(HostContext hostContext);
}
