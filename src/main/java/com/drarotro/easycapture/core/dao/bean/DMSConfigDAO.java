/*
 * Reads DMS configs from "dmsConfigs": by id, any single one, or those that have an input folder.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;

import javax.inject.Inject;

import org.bson.Document;

public class DMSConfigDAO extends MongoDAO<DMSConfig> {

	@Inject
	public DMSConfigDAO(@Assisted HostContext hostContext) {
		super(hostContext, "dmsConfigs", DMSConfig.class);
	}

	public DMSConfig getByID(String id) {
		return getById(id);
	}

	public DMSConfig getOne() {
		// Uses an empty filter, so it returns the first document the collection gives, or null
		// when the collection is empty.
		return findOne(new Document());
	}

	// The configs with a DMS input (an input folder)
	public MongoIterable<DMSConfig> withInput() {
		// nin with null also excludes configs that lack the field, as well as configs with an
		// empty string.
		return find(Filters.nin("inputFolderID", null, ""));
	}
}
