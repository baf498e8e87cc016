/*
 * Contract for third-party types: list them all, by document types or by buyer, save them with an
 * audit entry, and delete them in the background.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IThirdPartTypeService {

	Iterable<ThirdPartType> getAll();

	void save(ThirdPartType thirdPartType, OBUser user);

	/** In the background, with its third parties. */
	void sendDelete(String id, OBUser user, String sessionID) throws OBAlreadyProcessingException;

	/** No document type: all types. */
	List<ThirdPartType> getThirdPartTypes(String[] documentTypeIDs);

	/**
	 * Only the types used by the buyer's third parties that are not soft-deleted.
	 */
	List<ThirdPartType> getThirdPartTypesByBuyer(String buyerID);
}
