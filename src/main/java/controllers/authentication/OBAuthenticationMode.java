/*
 * Lists authentication mechanisms, where ANY and ANY_WITHOUT_SESSION stand for sets of primitive
 * ones.
 */
package controllers.authentication;

import java.util.Arrays;
import java.util.List;

/**
 * Authentication mechanisms; ANY and ANY_WITHOUT_SESSION combine the primitive ones.
 */
public enum OBAuthenticationMode {

	BEARER_TOKEN,
	BASIC_AUTH,
	API_KEY,
	ANY,
	ANY_WITHOUT_SESSION;

	/**
	 * True when mode is in this value's set: ANY_WITHOUT_SESSION.contain(BEARER_TOKEN) is false,
	 * and ANY.contain(ANY) is false too.
	 */
	public boolean contain(OBAuthenticationMode mode) {
		return primitives().contains(mode);
	}

	private List<OBAuthenticationMode> primitives() {
		switch (this) {
		case ANY:
			return Arrays.asList(BEARER_TOKEN, BASIC_AUTH, API_KEY);
		case ANY_WITHOUT_SESSION:
			return Arrays.asList(BASIC_AUTH, API_KEY);
		default:
			return List.of(this);
		}
	}
}
