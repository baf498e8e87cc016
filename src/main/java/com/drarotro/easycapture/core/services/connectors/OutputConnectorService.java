/*
 * Manages output connectors through a DAO created once in the constructor for the host. Connectors
 * are checked before saving, and each save and each successful delete writes an APPLICATION log
 * entry. Matching is delegated to each connector's accepts method, and variable lookups to the DMS
 * service.
 */
package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAO;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.connectors.output.AOutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.common.collect.Streams;
import com.google.inject.assistedinject.Assisted;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

public class OutputConnectorService implements IOutputConnectorService {

	private final HostContext hostContext;
	private final OutputConnectorDAO dao;
	private final IDMSServiceFactory dmsServiceFactory;
	private final ILogServiceFactory logServiceFactory;

	@Inject
	public OutputConnectorService(@Assisted HostContext hostContext, OutputConnectorDAOFactory daoFactory, IDMSServiceFactory dmsServiceFactory,
								  ILogServiceFactory logServiceFactory) {
		this.hostContext = hostContext;
		this.dao = daoFactory.create(hostContext);
		this.dmsServiceFactory = dmsServiceFactory;
		this.logServiceFactory = logServiceFactory;
	}

	@Override
	public Iterable<AOutputConnector> getAllConnectors() {
		return dao.getAll();
	}

	@Override
	public List<AOutputConnector> getConnectors(String buyerId, String documentTypeID, OutputTrigger trigger) {
		// Loads every connector and filters in memory, then sorts by ascending order. The sort is
		// stable, so connectors with equal order keep their DAO order.
		return Streams.stream(dao.getAll()).filter(c -> c.accepts(buyerId, documentTypeID, trigger))
				.sorted(Comparator.comparingInt(AOutputConnector::getOrder)).toList();
	}

	@Override
	public AOutputConnector saveConnector(AOutputConnector connector, OBUser user) {
		if (connector.getName() == null || connector.getName().isBlank()) {
			throw new IllegalArgumentException("An output connector needs a name");
		}
		// A DMS connector must name an existing DMS config; other connector types skip this check.
		if (connector instanceof DMSConnector d && dmsServiceFactory.create(hostContext).getDmsConfig(d.getDmsConfigID()) == null) {
			throw new IllegalArgumentException("Unknown DMS config of the connector " + connector.getName());
		}
		// The id is read before saving, since save may set it; a null id makes the log say ADD,
		// otherwise UPDATE.
		boolean created = connector.getId() == null;
		dao.save(connector);
		log(user, created ? Log.ACTION.ADD : Log.ACTION.UPDATE, "Output connector saved: " + connector.getName(), connector.getIdString());
		return connector;
	}

	@Override
	public boolean delete(String id, OBUser user) {
		// Nothing is logged when the DAO reports that nothing was deleted.
		if (!dao.delete(id)) {
			return false;
		}
		log(user, Log.ACTION.DELETE, "Output connector deleted", id);
		return true;
	}

	private void log(OBUser user, Log.ACTION action, String message, String id) {
		// A null user logs with no login.
		logServiceFactory.create(hostContext).sendAddLog(new Log(message, action, Log.TOPIC.APPLICATION, id, user == null ? null : user.getLogin()));
	}

	@Override
	public List<DMSMappingVariable> getVariables(String documentTypeID) {
		// A null result from the DMS service becomes an empty list, so callers never receive null.
		return Objects.requireNonNullElse(dmsServiceFactory.create(hostContext).getTypeVariables(documentTypeID, null), List.of());
	}
}
