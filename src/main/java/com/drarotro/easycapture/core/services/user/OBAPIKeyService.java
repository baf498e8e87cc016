/*
 * Issues, finds, lists and deletes per-user API keys stored through OBAPIKeyDAO. A key's secret is
 * 32 bytes from a shared SecureRandom, encoded as URL-safe Base64 without padding, which gives 43
 * characters. Expiration is stored in epoch milliseconds, with -1 meaning the key never expires.
 */
package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.user.OBAPIKeyDAO;
import com.drarotro.easycapture.core.dao.user.OBAPIKeyDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.security.SecureRandom;
import java.util.Base64;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class OBAPIKeyService implements IOBAPIKeyService {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final OBAPIKeyDAO apiKeyDAO;

	@Inject
	public OBAPIKeyService(@Assisted HostContext hostContext, OBAPIKeyDAOFactory apiKeyDAOFactory) {
		this.apiKeyDAO = apiKeyDAOFactory.create(hostContext);
	}

	@Override
	public OBAPIKey getValidApiKey(String key) {
		// An empty or null key returns null without a query, and a key that is found but fails
		// isValid at the current time also returns null.
		OBAPIKey apiKey = StringUtils.isEmpty(key) ? null : apiKeyDAO.findOne(Filters.eq("key", key));
		return apiKey != null && apiKey.isValid(System.currentTimeMillis()) ? apiKey : null;
	}

	@Override
	public Iterable<OBAPIKey> getAPIKeys(OBUser user) {
		return apiKeyDAO.find(Filters.eq("userID", user.getIdString()));
	}

	@Override
	public boolean deleteAPIKey(String id) {
		return apiKeyDAO.delete(id);
	}

	@Override
	public OBAPIKey generateUserAPIKey(OBUser user, String name, Long expirationDate) throws OBException {
		long now = System.currentTimeMillis();
		// A null or negative date becomes -1, meaning never; 0 is kept and is then rejected as
		// being in the past.
		long expiration = expirationDate == null || expirationDate < 0 ? -1 : expirationDate;
		// Blank names, including names made only of whitespace, are rejected.
		if (StringUtils.isBlank(name))
			throw new OBException("API key name cannot be empty");
		if (expiration >= 0 && expiration <= now)
			throw new OBException("API key expiration date is in the past");
		// Names are unique per user only, so another user may reuse one.
		if (apiKeyDAO.findOne(Filters.and(Filters.eq("userID", user.getIdString()), Filters.eq("name", name))) != null)
			throw new OBException("An API key named " + name + " already exists");
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		OBAPIKey apiKey = new OBAPIKey();
		apiKey.setUserID(user.getIdString());
		apiKey.setName(name);
		apiKey.setKey(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
		apiKey.setCreationDate(now);
		apiKey.setExpirationDate(expiration);
		return apiKeyDAO.save(apiKey);
	}
}
