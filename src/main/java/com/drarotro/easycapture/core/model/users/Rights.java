/*
 * Holds the two enums of rights; each getRights lists the rights a group may be given in an
 * application mode.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.context.configuration.ApplicationMode;

import java.util.Arrays;
import java.util.List;

/** Rights a group can grant; accounting rights do not exist in VIDEOCODAGE mode. */
public final class Rights {

	private Rights() {
	}

	public enum PAGE_RIGHT {
		DOCUMENTS(false), TEMPLATES(false), THIRDPARTS(false), USERS(false), LOGS(false), CONFIGURATION(false), MANAGE_SESSION(false),
		ACCOUNTS(true), ACCOUNTS_ENTRY(true), ANALYTICALBREACKDOWN(true);

		private final boolean accounting;

		PAGE_RIGHT(boolean accounting) {
			this.accounting = accounting;
		}

		public static List<PAGE_RIGHT> getRights(ApplicationMode mode) {
			// In VIDEOCODAGE mode the three accounting page rights are dropped, leaving seven; in
			// any other mode all ten are returned.
			return Arrays.stream(values()).filter(r -> !r.accounting || mode != ApplicationMode.VIDEOCODAGE).toList();
		}
	}

	public enum ACTION_RIGHT {
		ADD_THIRPART, CUSTOM_INDEX;

		public static List<ACTION_RIGHT> getRights(ApplicationMode mode) {
			// The mode is not consulted: every action right is returned.
			return Arrays.asList(values());
		}
	}
}
