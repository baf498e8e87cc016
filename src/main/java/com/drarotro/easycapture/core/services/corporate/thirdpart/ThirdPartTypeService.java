/*
 * Manages third-party types and their links to third parties and document types. The type DAO is
 * created once for the host; the third-party and document-type DAOs are built only when a method
 * needs them. Deleting runs as a host job that removes the type's third parties, pulls its id from
 * document types and then deletes the type. Lookups by document type or by buyer first gather type
 * id strings, then resolve them in one query and drop ids that are not valid ObjectIds. Saves and
 * deletes leave audit entries under the application topic.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.types.DocumentTypeDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.AuditLog;
import com.drarotro.easycapture.core.services.corporate.HostJob;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ThirdPartTypeService implements IThirdPartTypeService {

	private final HostContext hostContext;
	private final ThirdPartTypeDAO thirdPartTypeDAO;
	private final AuditLog auditLog;

	@Inject
	public ThirdPartTypeService(@Assisted HostContext hostContext, AuditLog auditLog) {
		this.hostContext = hostContext;
		this.thirdPartTypeDAO = new ThirdPartTypeDAO(hostContext);
		this.auditLog = auditLog;
	}

	@Override
	public Iterable<ThirdPartType> getAll() {
		return thirdPartTypeDAO.getAll();
	}

	@Override
	public void save(ThirdPartType thirdPartType, OBUser user) {
		// A null id before saving means an addition, which picks both the message suffix and the
		// audit action.
		boolean added = thirdPartType.getId() == null;
		thirdPartTypeDAO.save(thirdPartType);
		log(added ? "add" : "edit", thirdPartType, added ? Log.ACTION.ADD : Log.ACTION.UPDATE, user);
	}

	@Override
	public void sendDelete(String id, OBUser user, String sessionID) throws OBAlreadyProcessingException {
		// The body runs later, so the type is looked up inside it. An id that is already gone ends
		// the job without doing anything.
		HostJob.start(hostContext, "thirdPartTypeDelete", sessionID, progression -> {
			ThirdPartType type = thirdPartTypeDAO.getById(id);
			if (type == null) {
				return;
			}
			// Dependants go first, so a failure before the type's own delete leaves the type in
			// place and the delete can be run again.
			new ThirdPartDAO(hostContext).deleteMany(Filters.eq("partType", id));
			// Removes the id from each document type's thirdPartTypes array but keeps those
			// document types.
			new DocumentTypeDAO(hostContext).collection().updateMany(Filters.eq("thirdPartTypes", id), Updates.pull("thirdPartTypes", id));
			thirdPartTypeDAO.delete(id);
			log("delete", type, Log.ACTION.DELETE, user);
		});
	}

	@Override
	public List<ThirdPartType> getThirdPartTypes(String[] documentTypeIDs) {
		// Null or empty ids mean every type.
		if (documentTypeIDs == null || documentTypeIDs.length == 0) {
			return thirdPartTypeDAO.getAll().into(new ArrayList<>());
		}
		// Gathers the type ids of the selected document types. Duplicates end up in the in-query,
		// which still matches each type once.
		return byIds(new DocumentTypeDAO(hostContext).find(Filters.in("_id", oids(Arrays.asList(documentTypeIDs)))).into(new ArrayList<>()).stream()
				.flatMap(d -> d.getThirdPartTypes().stream()).toList());
	}

	@Override
	public List<ThirdPartType> getThirdPartTypesByBuyer(String buyerID) {
		// Distinct part types of the buyer's third parties that are not soft-deleted.
		return byIds(new ThirdPartDAO(hostContext).collection().distinct("partType", Filters.and(Filters.eq("buyerID", buyerID), Filters.ne("deleted", true)), String.class)
				.into(new ArrayList<>()));
	}

	private List<ThirdPartType> byIds(Collection<String> ids) {
		return thirdPartTypeDAO.find(Filters.in("_id", oids(ids))).into(new ArrayList<>());
	}

	private static List<ObjectId> oids(Collection<String> ids) {
		// Skips nulls and non-ObjectId strings instead of failing, so a bad id simply matches
		// nothing.
		return ids.stream().filter(i -> i != null && ObjectId.isValid(i)).map(ObjectId::new).toList();
	}

	private void log(String what, ThirdPartType type, Log.ACTION action, OBUser user) {
		// The key is built from the suffix; for example, delete gives
		// log.message.thirdPartType.delete.
		auditLog.log(hostContext, "log.message.thirdPartType." + what, type.getName(), action, Log.TOPIC.APPLICATION, type.getIdString(), user);
	}
}
