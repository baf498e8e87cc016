package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import javax.inject.Inject;

import org.bson.Document;
import org.bson.types.ObjectId;

/** Users of a host, with their password hash; saving a user without password keeps the stored one. */
public class UserDAO extends MongoDAO<OBUser> {

	@Inject
	public UserDAO(@Assisted HostContext hostContext) {
		super(hostContext, "users", OBUser.class);
	}

	public OBUser getByID(String id) {
		return getById(id);
	}

	public OBUser getByID(ObjectId id) {
		return getById(id);
	}

	public OBUser getByLogin(String login) {
		return findOne(Filters.eq("login", login));
	}

	public Iterable<OBUser> getUsersInGroup(ObjectId groupID) {
		// Group membership is matched on group ids stored as hex strings.
		return find(Filters.eq("groups.id", groupID.toHexString()));
	}

	public DMSUser getUsersFromIDDMS(String idDMSUser, String idDMSConfig) {
		return (DMSUser) findOne(Filters.and(Filters.eq("type", DMSUser.class.getSimpleName()), Filters.eq("idDMSUser", idDMSUser),
				Filters.eq("idDMSConfig", idDMSConfig)));
	}

	@Override
	public OBUser save(OBUser user) {
		if (user.getPassword() == null && user.getId() != null) {
			// Raw read of the stored record; a new user without an id keeps a null password.
			Document stored = collection().find(Filters.eq("_id", user.getId())).first();
			if (stored != null)
				user.setPassword(stored.getString("password"));
		}
		return super.save(user);
	}

	@Override
	public Document toDocument(OBUser user) {
		Document document = super.toDocument(user);
		document.remove("pageRights");
		document.remove("actionRights");
		document.put("password", user.getPassword());
		return document;
	}
}
