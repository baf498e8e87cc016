/*
 * Stores output connectors in "outputConnectors" as AOutputConnector, using only the generic
 * MongoDAO operations.
 */
package com.drarotro.easycapture.core.dao.connectors;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.connectors.output.AOutputConnector;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

public class OutputConnectorDAO extends MongoDAO<AOutputConnector> {

	@Inject
	public OutputConnectorDAO(@Assisted HostContext hostContext) {
		// Built per host, so each instance reads that host's database.
		super(hostContext, "outputConnectors", AOutputConnector.class);
	}
}
