/*
 * Moves document beans of one host into the trash, restores them from it and deletes them for
 * good, and finds duplicates of a document by comparing its index values. Putting a document in
 * the trash saves its prior state, stamps a trash date and clears its lock. Restoring brings back
 * that prior state. Flushing the trash, purging expired trash, deleteDocument and remove all go
 * through removeForGood, which deletes images, the shared file when no other bean uses it, then
 * the bean itself. A filter on the state names for which isDeleted is true is what sorts trashed
 * documents from live ones.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import play.libs.Json;

public class DocumentBeanService implements IDocumentBeanService {
	private static final OBLogger logger = new OBLogger(DocumentBeanService.class);

	private final HostContext hostContext;
	private final DocumentBeanDao documentBeanDao;
	private final DocumentFileDao documentFileDao;
	private final DocumentImageDaoFactory documentImageDaoFactory;
	private final ILogServiceFactory logServiceFactory;

	@Inject
	public DocumentBeanService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory,
			DocumentFileDaoFactory documentFileDaoFactory, DocumentImageDaoFactory documentImageDaoFactory,
			ILogServiceFactory logServiceFactory) {
		this.hostContext = hostContext;
		// The bean and file DAOs are built once for this host; the image DAO is created again on
		// each removal from the stored factory.
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.documentFileDao = documentFileDaoFactory.create(hostContext);
		this.documentImageDaoFactory = documentImageDaoFactory;
		this.logServiceFactory = logServiceFactory;
	}

	private static List<String> deletedNames() {
		// The state field holds enum names, so the Mongo filters below compare against these
		// strings.
		return Arrays.stream(DocumentState.values()).filter(DocumentState::isDeleted).map(Enum::name).toList();
	}

	static Bson deletedStates() {
		return Filters.in("state", deletedNames());
	}

	static Bson notDeletedStates() {
		return Filters.nin("state", deletedNames());
	}

	private void log(String message, Log.ACTION action, String id, OBUser user) {
		logger.info(hostContext, message + " " + id);
		// A null user is logged as "SYSTEM_CAPTURE_SERVER", which is what the purge and the remove
		// paths produce.
		logServiceFactory.create(hostContext).sendAddLog(new Log(message, action, Log.TOPIC.DOCUMENTS, id,
				user != null ? user.getLogin() : "SYSTEM_CAPTURE_SERVER"));
	}

	@Override
	public File getFileById(String fileId) {
		try {
			// The temp file goes in the host's temp folder; it is deleted when the download
			// reports failure, and null is returned then or on any exception.
			File file = File.createTempFile("doc_", ".pdf", hostContext.getTempFolder());
			if (documentFileDao.download(fileId, file))
				return file;
			file.delete();
		} catch (Exception e) {
			logger.error(hostContext, "Can't copy file " + fileId, e);
		}
		return null;
	}

	@Override
	public boolean putInTrash(List<DocumentBean> beans, DocumentState state, OBUser user) {
		// reduce pulls every element, so each bean is processed even after a failure; the result
		// is true only if all succeed, and true for an empty list.
		return beans.stream().map(b -> putInTrash(b, state, user)).reduce(true, Boolean::logicalAnd);
	}

	@Override
	public boolean putInTrash(DocumentBean bean, DocumentState state, OBUser user) {
		try {
			// The prior state is kept only when the bean is not already in a deleted state, so
			// trashing twice still restores the state it had before the first trashing.
			if (bean.getState() == null || !bean.getState().isDeleted())
				bean.setPreviousState(bean.getState());
			bean.changeState(state);
			bean.setTrashDate(System.currentTimeMillis());
			bean.lock(false, null, null, null);
			documentBeanDao.saveWithoutRpage(bean);
			log("Document put in the trash", Log.ACTION.DELETE, bean.getIdString(), user);
			return true;
		} catch (Exception e) {
			logger.error(hostContext, "Can't put document " + bean.getIdString() + " in the trash", e);
			return false;
		}
	}

	@Override
	public DocumentBean getDocById(String id) {
		return documentBeanDao.getById(id);
	}

	@Override
	public List<DocumentInformation> getDuplicatedDocuments(String documentID, String parentTemplateID, String buyerID,
			String thirdPartID, FlatDocumentIndexes indexes) {
		// Candidates share the buyer and third party and are not in a deleted state; the document
		// itself is excluded when its ID is a valid ObjectId, and the template filter applies only
		// when a parent template ID is given.
		List<Bson> filters = new ArrayList<>(List.of(Filters.eq("buyer.id", buyerID), Filters.eq("thirdPart.id", thirdPartID),
				notDeletedStates()));
		if (documentID != null && ObjectId.isValid(documentID))
			filters.add(Filters.ne("_id", new ObjectId(documentID)));
		if (parentTemplateID != null)
			filters.add(Filters.eq("templateID", parentTemplateID));
		String key = duplicateKey(indexes);
		List<DocumentInformation> result = new ArrayList<>();
		// With no usable index values there is nothing to compare, so the database is not queried.
		if (key == null)
			return result;
		for (DocumentBean other : documentBeanDao.find(Filters.and(filters))) {
			if (other.getFlatDocumentIndexes() != null) {
				// Each candidate's indexes are formatted with the host configuration before its
				// key is built; the indexes passed in are used as given.
				other.getFlatDocumentIndexes().formatIndexes(hostContext.getHostConfiguration());
				if (key.equals(duplicateKey(other.getFlatDocumentIndexes())))
					result.add(new DocumentInformation(other));
			}
		}
		return result;
	}

	@Override
	public void checkDuplicate(DocumentBean bean, Template template) {
		// Without a buyer, a third party or indexes no lookup is possible, so any earlier
		// duplicate list is cleared.
		if (bean.getBuyer() == null || bean.getThirdPart() == null || bean.getFlatDocumentIndexes() == null) {
			bean.setDuplicatedDocuments(null);
			return;
		}
		List<String> ids = getDuplicatedDocuments(bean.getIdString(), template != null ? template.getParentID() : null,
				bean.getBuyer().getIdString(), bean.getThirdPart().getIdString(), bean.getFlatDocumentIndexes()).stream()
				.map(DocumentInformation::getID).toList();
		// An empty result is stored as null rather than an empty list.
		bean.setDuplicatedDocuments(ids.isEmpty() ? null : ids);
	}

	@Override
	public void flushTrash(OBUser user) {
		removeAll(deletedStates(), user);
	}

	private void removeAll(Bson filter, OBUser user) {
		// All matches are collected into a list before any bean is deleted.
		documentBeanDao.find(filter).into(new ArrayList<>()).forEach(b -> removeForGood(b, user, true));
	}

	@Override
	public boolean deleteDocument(String id, OBUser user) {
		DocumentBean bean = documentBeanDao.getById(id);
		// Only a document already in a deleted state can be removed here; a missing bean or one
		// with no state returns false.
		if (bean == null || bean.getState() == null || !bean.getState().isDeleted())
			return false;
		removeForGood(bean, user, true);
		return true;
	}

	private void removeForGood(DocumentBean bean, OBUser user, boolean log) {
		documentImageDaoFactory.create(hostContext).deleteImages(bean.getFileId());
		// a file may be shared by documents made from the same source
		if (documentBeanDao.count(Filters.and(Filters.eq("fileId", bean.getFileId()), Filters.ne("_id", bean.getId()))) == 0)
			documentFileDao.delete(bean.getFileId());
		documentBeanDao.delete(bean.getIdString());
		if (log)
			log("Document deleted", Log.ACTION.DELETE, bean.getIdString(), user);
	}

	@Override
	public void restoreDocumentsFromTrash(List<String> ids, OBUser user) {
		// IDs that are not valid ObjectIds are dropped silently, and only beans currently in a
		// deleted state are restored.
		documentBeanDao.find(Filters.and(deletedStates(), Filters.in("_id", ids.stream().filter(ObjectId::isValid).map(ObjectId::new)
				.toList()))).into(new ArrayList<>()).forEach(b -> {
			// A bean with no recorded prior state comes back as WORKFLOW_DONE.
			b.changeState(b.getPreviousState() != null ? b.getPreviousState() : DocumentState.WORKFLOW_DONE);
			b.setPreviousState(null);
			b.setTrashDate(0);
			documentBeanDao.saveWithoutRpage(b);
			log("Document restored from the trash", Log.ACTION.UPDATE, b.getIdString(), user);
		});
	}

	@Override
	public void deleteWastedDocumentsInTrash() {
		// With 30 retention days the limit is now minus 2_592_000_000 ms; beans in a deleted state
		// trashed before that are removed and logged under the system user.
		long limit = System.currentTimeMillis() - hostContext.getHostConfiguration().getTrashRetentionDays() * 86_400_000L;
		removeAll(Filters.and(deletedStates(), Filters.lt("trashDate", limit)), null);
	}

	@Override
	public boolean remove(String id, boolean toTrash, boolean log, boolean notify) {
		DocumentBean bean = documentBeanDao.getById(id);
		if (bean == null)
			return false;
		// The trash path always logs as DELETE_MANUAL with no user; the log flag only applies to
		// the permanent path.
		if (toTrash)
			return putInTrash(bean, DocumentState.DELETE_MANUAL, null);
		// Unlike deleteDocument, this removes the bean whatever its state.
		removeForGood(bean, null, log);
		return true;
	}

	private static String duplicateKey(FlatDocumentIndexes indexes) {
		if (indexes == null || indexes.getIndexes() == null)
			return null;
		// Entries with a null value are skipped and the rest are sorted, so order does not matter:
		// indexes total=100 and number "A1" give the key number="A1", a line break, then
		// total=100.
		List<String> parts = indexes.getIndexes().stream().filter(i -> i != null && i.value() != null)
				.map(i -> i.getIndexID() + "=" + Json.toJson(i.value())).sorted().toList();
		return parts.isEmpty() ? null : String.join("\n", parts);
	}
}
