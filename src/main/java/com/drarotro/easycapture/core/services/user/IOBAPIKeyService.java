package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface IOBAPIKeyService {

	OBAPIKey getValidApiKey(String key);

	Iterable<OBAPIKey> getAPIKeys(OBUser user);

	boolean deleteAPIKey(String id);

	/** OBException for an empty or already used name, or an expiration in the past (-1 = never). */
	OBAPIKey generateUserAPIKey(OBUser user, String name, Long expirationDate) throws OBException;
}
