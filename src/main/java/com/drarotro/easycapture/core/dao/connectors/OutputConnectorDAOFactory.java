/*
 * Creates an OutputConnectorDAO bound to the given host context.
 */
package com.drarotro.easycapture.core.dao.connectors;

import com.drarotro.easycapture.context.HostContext;

public interface OutputConnectorDAOFactory {
	OutputConnectorDAO create(HostContext hostContext);
}
