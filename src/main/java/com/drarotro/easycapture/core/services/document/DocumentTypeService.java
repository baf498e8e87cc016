/*
 * Manages document types and per-user column displays for one host. Saving a type writes it and,
 * when notify is set, records an audit entry as add or edit depending on whether the type had an
 * id. Deletion runs as a host job that removes the type's generic templates, its custom displays
 * and its use as the application's default type, then deletes the type and logs the deletion.
 * Custom displays are keyed by user, document type and display type. When none is stored, a
 * default is built from the base columns plus the index ids of the type's default generic
 * template, and saving reuses the stored id of the matching display.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.corporate.types.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBObjectNotFoundException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.customdisplay.CustomDisplay;
import com.drarotro.easycapture.core.services.corporate.AuditLog;
import com.drarotro.easycapture.core.services.corporate.HostJob;
import com.drarotro.easycapture.core.services.general.IAppInformationService;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.index.display.DisplayBehavior;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DocumentTypeService implements IDocumentTypeService {

	private final HostContext hostContext;
	private final DocumentTypeDAO documentTypeDAO;
	private final MongoDAO<CustomDisplay> customDisplayDAO;
	private final AuditLog auditLog;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IAppInformationServiceFactory appInformationServiceFactory;

	@Inject
	public DocumentTypeService(@Assisted HostContext hostContext, AuditLog auditLog, ITemplateLoaderFactory templateLoaderFactory,
			IAppInformationServiceFactory appInformationServiceFactory) {
		this.hostContext = hostContext;
		this.documentTypeDAO = new DocumentTypeDAO(hostContext);
		// An anonymous MongoDAO subclass over the customDisplays collection.
		this.customDisplayDAO = new MongoDAO<>(hostContext, "customDisplays", CustomDisplay.class) {};
		this.auditLog = auditLog;
		this.templateLoaderFactory = templateLoaderFactory;
		this.appInformationServiceFactory = appInformationServiceFactory;
	}

	@Override
	public Iterable<DocumentType> getAll() {
		return documentTypeDAO.find(Filters.empty(), Sorts.ascending("name"), 0, 0);
	}

	@Override
	public DocumentType getByID(String id) {
		return documentTypeDAO.getById(id);
	}

	@Override
	public void save(DocumentType documentType, OBUser user, String sessionID, boolean notify) {
		// A null id before saving marks the type as new for the audit entry.
		boolean added = documentType.getId() == null;
		documentTypeDAO.save(documentType);
		if (notify) {
			log(added ? "add" : "edit", documentType, added ? Log.ACTION.ADD : Log.ACTION.UPDATE, user);
		}
	}

	@Override
	public void sendDelete(String id, OBUser user, String sessionID) throws OBAlreadyProcessingException {
		// The work runs in the job callback; if the type is already gone, the job ends without
		// doing anything.
		HostJob.start(hostContext, "documentTypeDelete", sessionID, progression -> {
			DocumentType documentType = documentTypeDAO.getById(id);
			if (documentType == null) {
				return;
			}
			ITemplateLoader templateLoader = templateLoaderFactory.create(hostContext);
			// Only generic templates whose document type equals this id are deleted.
			templateLoader.getGenericTemplates().stream().filter(t -> id.equals(t.getDocumentType())).forEach(t -> templateLoader.deleteIndexTemplate(t.getIdString()));
			customDisplayDAO.deleteMany(Filters.eq("documentTypeID", id));
			IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);
			AppInformation appInformation = appInformationService.getAppInformation();
			// The default type is reset to an empty string only when it pointed at this type.
			if (appInformation != null && id.equals(appInformation.getDefaultDocumentType())) {
				appInformationService.changeDefaultDocType("");
			}
			// The type is deleted after its dependents, and the audit entry uses the bean read at
			// the start of the job.
			documentTypeDAO.delete(id);
			log("delete", documentType, Log.ACTION.DELETE, user);
		});
	}

	@Override
	public List<String> getDisplayableData(OBUser user, String documentTypeID) {
		// These base columns come before any index ids, in this order.
		List<String> data = new ArrayList<>(List.of("fileName", "buyer", "thirdPart", "documentType", "state", "creationDate", "nbPage"));
		if (documentTypeID != null) {
			Template template = templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(documentTypeID);
			if (template != null && template.getExtractors() != null) {
				template.getExtractors().forEach(e -> data.add(e.getIndexID()));
			}
		}
		return data;
	}

	@Override
	public CustomDisplay getCustomDisplay(OBUser user, String documentTypeID, CustomDisplay.DISPLAY_TYPE displayType) {
		// A missing display is built fresh on every call and is not saved. displayType must be
		// non-null, because name() is called on it.
		CustomDisplay display = customDisplayDAO.findOne(displayFilter(user, documentTypeID, displayType.name()));
		if (display == null) {
			display = new CustomDisplay();
			display.setUserID(user.getIdString());
			display.setDocumentTypeID(documentTypeID);
			display.setDisplayType(displayType);
			display.setColumns(getDisplayableData(user, documentTypeID));
		}
		return display;
	}

	@Override
	public void saveCustomDisplay(OBUser user, String documentTypeID, CustomDisplay customDisplay) {
		if (customDisplay == null) {
			return;
		}
		customDisplay.setUserID(user.getIdString());
		customDisplay.setDocumentTypeID(documentTypeID);
		// A null display type becomes a null filter value, which MongoDB matches against null or
		// missing fields.
		CustomDisplay old = customDisplayDAO.findOne(displayFilter(user, documentTypeID, Objects.toString(customDisplay.getDisplayType(), null)));
		// Reusing the stored id makes the save target the existing record; otherwise the id is set
		// to null, dropping any id sent by the caller.
		customDisplay.setId(old != null ? old.getId() : null);
		customDisplayDAO.save(customDisplay);
	}

	private static Bson displayFilter(OBUser user, String documentTypeID, String displayType) {
		return Filters.and(Filters.eq("userID", user.getIdString()), Filters.eq("documentTypeID", documentTypeID), Filters.eq("displayType", displayType));
	}

	@Override
	public DisplayBehavior getDisplayBehavior(ObjectId documentTypeID) throws OBObjectNotFoundException {
		DocumentType documentType = documentTypeDAO.getById(documentTypeID);
		if (documentType == null) {
			throw new OBObjectNotFoundException("Document type not found: " + documentTypeID);
		}
		return documentType.getDisplayBehavior();
	}

	private void log(String what, DocumentType type, Log.ACTION action, OBUser user) {
		// The message key is log.message.documentType. followed by add, edit or delete, with the
		// type's name as argument.
		auditLog.log(hostContext, "log.message.documentType." + what, type.getName(), action, Log.TOPIC.APPLICATION, type.getIdString(), user);
	}
}
