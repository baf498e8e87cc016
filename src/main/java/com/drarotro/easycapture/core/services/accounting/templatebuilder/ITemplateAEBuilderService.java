/*
 * Contract to start the analysis of an FEC file for a buyer, which can be refused with
 * OBAlreadyProcessingException.
 */
package com.drarotro.easycapture.core.services.accounting.templatebuilder;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.io.File;

public interface ITemplateAEBuilderService {

	void sendAnalyseFECFile(File file, String buyerId, boolean override, OBUser user, String sessionID) throws OBAlreadyProcessingException;
}
