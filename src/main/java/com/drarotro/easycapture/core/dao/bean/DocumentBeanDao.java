/*
 * Reads and updates document beans in the "documents" collection. It covers lookups by lists of
 * ids, bulk unlocking that clears the editing user, and recovery of documents whose processing was
 * cut short. Both bulk updates return how many documents they changed.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.Arrays;
import java.util.List;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/** Documents of a host (collection "documents"). */
public class DocumentBeanDao extends MongoDAO<DocumentBean> {

	@Inject
	public DocumentBeanDao(@Assisted HostContext hostContext) {
		super(hostContext, "documents", DocumentBean.class);
	}

	public DocumentBean getByIdWithoutRPages(String id) {
		// A plain id lookup through MongoDAO. It gives null for a null or malformed id.
		return getById(id);
	}

	public MongoIterable<DocumentBean> getById(String[] ids) {
		return getById(ids, Filters.empty());
	}

	/** The documents of ids (none for a null list) that match filter too. */
	public MongoIterable<DocumentBean> getById(String[] ids, Bson filter) {
		// Null and malformed ids are dropped instead of failing, so {"x", null, validId} looks up
		// only validId. An empty list matches nothing.
		List<ObjectId> oids = ids == null ? List.of()
				: Arrays.stream(ids).filter(i -> i != null && ObjectId.isValid(i)).map(ObjectId::new).toList();
		return find(Filters.and(Filters.in("_id", oids), filter));
	}

	public int unlockDocuments() {
		return unlock(Filters.eq("locked", true));
	}

	public int unlock(Bson filter) {
		// Counts modified documents only, so documents that already hold all four values are not
		// counted.
		return (int) collection().updateMany(filter, Updates.combine(Updates.set("locked", false), Updates.set("userEditingID", null),
				Updates.set("userEditingIDUser", null), Updates.set("userEditingName", null))).getModifiedCount();
	}

	/** Documents left in absorption, interpretation or an unknown state go to ERROR; returns how many. */
	public int pushInvalidDocumentStateInError() {
		// The allowed list holds every state except ABSORPTION and INTERPRETATION. Documents in
		// those two states, with any other state string, or with no state field become ERROR.
		List<String> valid = Arrays.stream(DocumentState.values())
				.filter(s -> s != DocumentState.ABSORPTION && s != DocumentState.INTERPRETATION).map(Enum::name).toList();
		return (int) collection().updateMany(Filters.nin("state", valid), Updates.combine(
				Updates.set("state", DocumentState.ERROR.name()),
				Updates.set("errorMessage", "Processing interrupted by a server stop"))).getModifiedCount();
	}

	public MongoIterable<DocumentBean> getDocumentOnReinterpretation() {
		return find(Filters.eq("state", DocumentState.REINTERPRETATION.name()));
	}

	public DocumentBean saveWithoutRpage(DocumentBean bean) {
		// A plain save through MongoDAO: it inserts when the id is null and replaces the document
		// otherwise.
		return save(bean);
	}
}
