/*
 * Keeps templates in the "templates" collection and resolves an owner's version of a generic
 * template at a level. ensureVersion reads one through getVersion or getGeneric, and otherwise
 * copies the buyer's or the generic template. own, detach and removeOwner maintain the owners
 * list, deleting a version once it has no owner left.
 */
package com.drarotro.easycapture.core.dao.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.template.Template;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;

/** Generic templates and the versions of their owners. */
public class TemplateDAO extends MongoDAO<Template> {

	public TemplateDAO(HostContext hostContext) {
		super(hostContext, "templates", Template.class);
	}

	public MongoIterable<Template> atLevel(Template.LEVEL level, Bson... filters) {
		// Mutable copy, since List.of is immutable and rejects null filters.
		List<Bson> all = new ArrayList<>(List.of(filters));
		all.add(Filters.eq("level", level.name()));
		return find(Filters.and(all));
	}

	public Template getVersion(Template.LEVEL level, String ownerID, String parentID) {
		// Matches a version whose owners array contains ownerID; first() gives null when none
		// matches.
		return atLevel(level, Filters.eq("owners", ownerID), Filters.eq("parentID", parentID)).first();
	}

	public Template getGeneric(String id) {
		Template template = getById(id);
		return template != null && template.getLevel() == Template.LEVEL.GENERIC ? template : null;
	}

	/** The owner's version, else a new copy of the buyer's (for a third party) or generic one. */
	public Template ensureVersion(Template.LEVEL level, String ownerID, String buyerID, String parentID) throws OBIndexException {
		// For GENERIC the parentID is the generic template's own id.
		Template version = level == Template.LEVEL.GENERIC ? getGeneric(parentID) : getVersion(level, ownerID, parentID);
		if (version != null) {
			return version;
		}
		// Only THIRDPART starts from the buyer's version of the parent; other levels, or a buyer
		// without one, copy the generic template.
		Template source = level == Template.LEVEL.THIRDPART ? getVersion(Template.LEVEL.BUYER, buyerID, parentID) : null;
		if (source == null) {
			source = getGeneric(parentID);
		}
		if (source == null) {
			throw new OBIndexException("Unknown template " + parentID);
		}
		version = source.copy();
		version.setParentID(parentID);
		version.setLevel(level);
		return own(version, ownerID, buyerID);
	}

	public Template own(Template template, String ownerID, String buyerID) {
		// Mutable list of only this owner, so removeOwner can remove from it later.
		template.setOwners(new ArrayList<>(List.of(ownerID)));
		template.setBuyerID(buyerID);
		template.setDefaultTemplate(false);
		return save(template);
	}

	public Template detach(Template shared, String ownerID, String buyerID) {
		Template own = own(shared.copy(), ownerID, buyerID);
		// The copy is saved first; then the shared version is deleted if this was its last owner.
		removeOwner(shared, ownerID);
		return own;
	}

	public void removeOwner(Template version, String ownerID) {
		version.getOwners().remove(ownerID);
		if (version.getOwners().isEmpty()) {
			delete(version.getIdString());
		} else {
			save(version);
		}
	}
}
