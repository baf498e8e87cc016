/*
 * Stores a host's groups in the "groups" collection and finds one by exact name; Guice supplies
 * the host context through GroupDAOFactory.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.users.Group;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import javax.inject.Inject;

/** Groups of a host. */
public class GroupDAO extends MongoDAO<Group> {

	@Inject
	public GroupDAO(@Assisted HostContext hostContext) {
		super(hostContext, "groups", Group.class);
	}

	public Group getGroupByName(String name) {
		return findOne(Filters.eq("name", name));
	}
}
