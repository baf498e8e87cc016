/*
 * Builds an output connector service bound to one HostContext.
 */
package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.context.HostContext;

public interface IOutputConnectorServiceFactory {
	IOutputConnectorService create(HostContext hostContext);
}
