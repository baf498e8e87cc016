/*
 * Serves host-level application data: a map of runtime facts about the server, and the stored
 * AppInformation record, read and written through its DAO. changeDefaultDocType reads that record,
 * changes one field and saves it back.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.google.inject.assistedinject.Assisted;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

public class AppInformationService implements IAppInformationService {

	private final HostContext hostContext;
	private final AppInformationDAO appInformationDAO;

	@Inject
	public AppInformationService(@Assisted HostContext hostContext, AppInformationDAOFactory appInformationDAOFactory) {
		this.hostContext = hostContext;
		this.appInformationDAO = appInformationDAOFactory.create(hostContext);
	}

	@Override
	public Map<String, Object> getInfoServer() {
		// A LinkedHashMap keeps the keys in insertion order, so callers see them in the order they
		// are put here.
		Map<String, Object> info = new LinkedHashMap<>();
		// The version comes from the package's manifest and is null when the package has none,
		// hence the "dev" fallback.
		String version = getClass().getPackage().getImplementationVersion();
		info.put("version", version == null ? "dev" : version);
		info.put("domain", hostContext.getDomain());
		info.put("applicationMode", hostContext.getHostConfiguration().getApplicationMode());
		info.put("javaVersion", System.getProperty("java.version"));
		// JVM start time in milliseconds since the epoch, not a formatted date.
		info.put("startDate", ManagementFactory.getRuntimeMXBean().getStartTime());
		return info;
	}

	@Override
	public AppInformation getAppInformation() {
		return appInformationDAO.getAppInformation();
	}

	@Override
	public void save(AppInformation appInformation) {
		appInformationDAO.save(appInformation);
	}

	@Override
	public void changeDefaultDocType(String docTypeID) {
		// Only the default document type changes; the rest of the record is written back as it was
		// read.
		AppInformation appInformation = getAppInformation();
		appInformation.setDefaultDocumentType(docTypeID);
		save(appInformation);
	}
}
