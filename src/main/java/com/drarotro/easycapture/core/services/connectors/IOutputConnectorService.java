package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.core.model.connectors.output.AOutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IOutputConnectorService {

	Iterable<AOutputConnector> getAllConnectors();

	// The active connectors sending documents of that buyer and document type at that trigger, in their order
	List<AOutputConnector> getConnectors(String buyerId, String documentTypeID, OutputTrigger trigger);

	AOutputConnector saveConnector(AOutputConnector connector, OBUser user);

	boolean delete(String id, OBUser user);

	List<DMSMappingVariable> getVariables(String documentTypeID);
}
