package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.concurrent.CompletionStage;

public interface IUserService {

	/** The user with these credentials, or null; without any user yet, creates it as administrator. */
	CompletionStage<OBUser> checkUserAuthentication(String login, String password, String connectionSource);

	OBUser getById(String id);

	OBUser fillUserProfileOptions(OBUser user);
}
