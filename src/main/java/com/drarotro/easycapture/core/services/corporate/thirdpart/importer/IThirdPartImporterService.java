/*
 * Contract for importing the third parties of one buyer and type from a delimited file, optionally
 * replacing the existing ones of that buyer and type first.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart.importer;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.io.File;
import java.io.IOException;

public interface IThirdPartImporterService {

	/** In the background; one import at a time per host. */
	void importThirdPartFromFile(String buyerID, String thirdPartTypeID, File file, OBUser user, String sessionID, String separator, boolean deleteThirdPart)
			throws OBAlreadyProcessingException, IOException;
}
