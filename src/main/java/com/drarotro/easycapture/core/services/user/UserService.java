/*
 * Authenticates users and completes their profiles. A login checks the local password, or for DMS
 * users a connection attempt against their DMS. The very first login on an empty user collection
 * creates that user as administrator. fillUserProfileOptions refreshes the user's groups and keeps
 * the page and action rights of the host's application mode that the user passes.
 */
package com.drarotro.easycapture.core.services.user;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.google.inject.assistedinject.Assisted;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import org.bson.Document;

public class UserService implements IUserService {

	private final HostContext hostContext;
	private final UserDAO userDAO;
	private final GroupDAO groupDAO;

	private final IDMSServiceFactory dmsServiceFactory;

	@Inject
	public UserService(@Assisted HostContext hostContext, UserDAOFactory userDAOFactory, GroupDAOFactory groupDAOFactory,
			IDMSServiceFactory dmsServiceFactory) {
		this.hostContext = hostContext;
		this.dmsServiceFactory = dmsServiceFactory;
		this.userDAO = userDAOFactory.create(hostContext);
		this.groupDAO = groupDAOFactory.create(hostContext);
	}

	@Override
	public CompletionStage<OBUser> checkUserAuthentication(String login, String password, String connectionSource) {
		// Empty or missing credentials fail at once, before any lookup and before first-user
		// creation.
		if (login == null || login.isEmpty() || password == null || password.isEmpty())
			return completedFuture(null);
		// Counting and creating the first user under a lock on the host context stops two
		// concurrent first logins through this method from both becoming administrator.
		synchronized (hostContext) {
			if (userDAO.count(new Document()) == 0) {
				CaptureUser first = new CaptureUser();
				first.setLogin(login);
				first.setFullName(login);
				first.setAdministrator(true);
				// The first user is accepted with whatever password was given, and that password
				// becomes theirs.
				first.changePassword(password);
				return completedFuture(userDAO.save(first));
			}
		}
		OBUser user = userDAO.getByLogin(login);
		// DMS users are not checked against a local password; their DMS decides.
		if (user instanceof DMSUser)
			return checkDMSUser((DMSUser) user, password);
		return completedFuture(user != null && user.checkPassword(password) ? user : null);
	}

	/** The DMS of the user's config checks a DMS user's credentials. */
	private CompletionStage<OBUser> checkDMSUser(DMSUser user, String password) {
		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		DMSConfig config = dmsService.getDmsConfig(user.getIdDMSConfig());
		// A user whose DMS config no longer exists cannot log in.
		if (config == null)
			return completedFuture(null);
		// A fresh config carries only the stored DMS URL, together with the user's own login and
		// the typed password, so the stored config's credentials are not used for the check.
		DMSConfig credentials = new DMSConfig();
		credentials.setUrl(config.getUrl());
		credentials.setLogin(user.getLogin());
		credentials.setPassword(password);
		return dmsService.checkConnexion(credentials, false).thenApply(accepted -> accepted ? user : null);
	}

	@Override
	public OBUser getById(String id) {
		return userDAO.getByID(id);
	}

	@Override
	public OBUser fillUserProfileOptions(OBUser user) {
		// Groups are reloaded by ID, and groups that no longer exist are dropped.
		user.setGroups(user.getGroups().stream().map(g -> groupDAO.getById(g.getId())).filter(Objects::nonNull).toList());
		ApplicationMode mode = hostContext.getHostConfiguration().getApplicationMode();
		// Only rights listed for the host's application mode are kept, filtered by the user's own
		// page and action checks; the same user object is changed and returned.
		user.fillRights(PAGE_RIGHT.getRights(mode).stream().filter(user::canAccessPage).toList(),
				ACTION_RIGHT.getRights(mode).stream().filter(user::canMakeAction).toList());
		return user;
	}
}
