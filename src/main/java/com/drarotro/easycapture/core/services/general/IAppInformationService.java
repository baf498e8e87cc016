/*
 * Contract for server information and the stored application record, including the default
 * document type.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.core.model.general.AppInformation;

import java.util.Map;

public interface IAppInformationService {

	Map<String, Object> getInfoServer();

	AppInformation getAppInformation();

	void save(AppInformation appInformation);

	void changeDefaultDocType(String docTypeID);
}
