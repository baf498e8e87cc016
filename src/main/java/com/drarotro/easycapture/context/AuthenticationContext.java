/*
 * Keeps, per host, the clients registered under their bearer tokens and the current licence. A
 * client gets a random token from getTokenAuthentication, increaseNbClient registers it if the
 * licence allows, and later requests read the token from the Authorization header and look it up
 * with getUserAlreadyConnected. Registrations leave the map when found expired by a cleanup, or
 * when removed by session id or by token.
 */
package com.drarotro.easycapture.context;

import com.drarotro.common.LicenceResult;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.licence.ElementRegistered;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Session;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import play.mvc.Http;

/** Logged-in clients of a host (by bearer token) and its licence state, both in memory only. */
public class AuthenticationContext {

	private static final String BEARER = "Bearer ";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, ElementRegistered> registered = new ConcurrentHashMap<>();
	private final ContextCrypt contextCrypt = new ContextCrypt();
	/**
	 * Volatile so a licence set on one thread is seen by increaseNbClient on another; null means
	 * no licence yet.
	 */
	private volatile LicencesInfo licencesInfo;
	private final OBLogger logger;

	public AuthenticationContext(HostContext hostContext) {
		this.logger = new OBLogger(AuthenticationContext.class, hostContext);
	}

	public String getTokenFromRequest(Http.Request request) throws OBException {
		String header = request.header(Http.HeaderNames.AUTHORIZATION).orElse("");
		// The prefix matches case-insensitively: "bearer abc" yields "abc", while a missing header
		// or "Bearer " alone is refused.
		if (!header.regionMatches(true, 0, BEARER, 0, BEARER.length()) || header.length() == BEARER.length())
			throw new OBException("No bearer token");
		return header.substring(BEARER.length()).trim();
	}

	public String getTokenAuthentication(OBUser user) {
		if (user == null)
			return null;
		// 32 random bytes become 43 URL-safe base64 characters without padding.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** Registers the token as a new session when the licence allows one more client. */
	public synchronized LicenceResult increaseNbClient(String token, OBUser user, Duration timeout) {
		// Read once so the null check and the later calls use the same licence; the method is
		// synchronized so two registrations cannot both pass the count check for the last seat.
		LicencesInfo licences = licencesInfo;
		if (licences == null)
			return LicenceResult.NO_LICENCE;
		if (!licences.removeExpired(System.currentTimeMillis()))
			return LicenceResult.LICENCE_EXPIRED;
		// Expired registrations go before counting so they hold no seat: with 5 allowed, 5
		// registered and 1 expired, 4 remain and the client is accepted.
		cleanClientRegistered();
		if (registered.size() >= licences.getMaxClients())
			return LicenceResult.TOO_MANY_CLIENTS;
		ElementRegistered element = new ElementRegistered(user, UUID.randomUUID().toString(), timeout.toMillis());
		// A token already present is replaced, yet it was still counted in the size check above.
		registered.put(token, element);
		logger.info("Client {} registered, session {}", user.getLogin(), element.getSessionID());
		return LicenceResult.OK;
	}

	public void cleanClientRegistered() {
		long now = System.currentTimeMillis();
		registered.values().removeIf(e -> e.isExpired(now));
	}

	/** The registration of token (its activity refreshed), or null. */
	public ElementRegistered getUserAlreadyConnected(String token) {
		ElementRegistered element = token == null ? null : registered.get(token);
		if (element != null)
			element.touch();
		return element;
	}

	public List<ElementRegistered> getElementsRegistered() {
		return List.copyOf(registered.values());
	}

	public List<Session> getSessions() {
		return registered.values().stream()
				.map(e -> new Session(e.getUser().getLogin(), e.getSessionID(), e.getConnectionDate(), e.getLastActivity()))
				.toList();
	}

	public boolean removeSession(Session session) {
		return session.getSessionID() != null && registered.values().removeIf(e -> session.getSessionID().equals(e.getSessionID()));
	}

	public boolean unregistredElement(String token) {
		return token != null && registered.remove(token) != null;
	}

	public ContextCrypt getContextCrypt() {
		return contextCrypt;
	}

	public LicencesInfo getLicencesInfo() {
		return licencesInfo;
	}

	/** Only the licence service (after the licence server accepted a key) and tests set this. */
	public void setLicencesInfo(LicencesInfo licencesInfo) {
		this.licencesInfo = licencesInfo;
	}
}
