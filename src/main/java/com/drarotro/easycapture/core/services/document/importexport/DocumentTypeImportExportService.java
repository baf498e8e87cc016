/*
 * Packs a document type into a DocumentTypeContainer and unpacks one back into the database.
 * Export reads the type, the generic templates whose document type equals its id string, and the
 * third-party types it references. Import reuses third-party types matched by name or saves new
 * ones. It then saves the type under a cleared id and a unique name, and re-creates each template
 * and, when given, a DMS connector pointing at the new type. The type is saved before the
 * templates and connector because both read its id string afterwards.
 */
package com.drarotro.easycapture.core.services.document.importexport;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.types.DocumentTypeDAO;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeContainer;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;

public class DocumentTypeImportExportService implements IDocumentTypeImportExportService {

	private final HostContext hostContext;
	private final DocumentTypeDAO documentTypeDAO;
	private final ThirdPartTypeDAO thirdPartTypeDAO;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IDocumentTypeServiceFactory documentTypeServiceFactory;
	private final OutputConnectorDAOFactory outputConnectorDAOFactory;

	@Inject
	public DocumentTypeImportExportService(@Assisted HostContext hostContext, ITemplateLoaderFactory templateLoaderFactory,
			IDocumentTypeServiceFactory documentTypeServiceFactory, OutputConnectorDAOFactory outputConnectorDAOFactory) {
		this.hostContext = hostContext;
		this.documentTypeDAO = new DocumentTypeDAO(hostContext);
		this.thirdPartTypeDAO = new ThirdPartTypeDAO(hostContext);
		this.templateLoaderFactory = templateLoaderFactory;
		this.documentTypeServiceFactory = documentTypeServiceFactory;
		this.outputConnectorDAOFactory = outputConnectorDAOFactory;
	}

	@Override
	public DocumentTypeContainer exportDocumentType(ObjectId documentTypeID) {
		DocumentType documentType = documentTypeDAO.getById(documentTypeID);
		if (documentType == null) {
			// Unknown id gives null instead of a container.
			return null;
		}
		// Third-party type ids are held as strings; any that is not a valid ObjectId is dropped
		// rather than failing the conversion.
		List<ObjectId> typeIDs = documentType.getThirdPartTypes().stream().filter(ObjectId::isValid).map(ObjectId::new).toList();
		// Templates are matched by comparing the type's id string with each template's document
		// type, so a template whose document type is null never matches.
		return new DocumentTypeContainer(documentType, templateLoaderFactory.create(hostContext).getGenericTemplates().stream()
				.filter(t -> documentType.getIdString().equals(t.getDocumentType())).toList(), thirdPartTypeDAO.find(Filters.in("_id", typeIDs)).into(new ArrayList<>()));
	}

	@Override
	public void importDocumentType(DocumentTypeContainer container, OBUser user, String sessionID, DMSConnector dmsConnector, List<String> buyers) throws OBException {
		if (container == null || container.documentType() == null) {
			throw new OBException("Nothing to import");
		}
		DocumentType documentType = container.documentType();
		List<String> thirdPartTypes = new ArrayList<>();
		for (ThirdPartType type : container.thirdPartTypes()) {
			// Matching is by name only: an existing type with the same name is reused and the
			// imported one's other fields are discarded.
			ThirdPartType existing = thirdPartTypeDAO.findOne(Filters.eq("name", type.getName()));
			if (existing == null) {
				// Cleared so the copy does not carry the exported id; the saved result supplies
				// the id collected below.
				type.setId(null);
				existing = thirdPartTypeDAO.save(type);
			}
			thirdPartTypes.add(existing.getIdString());
		}
		// The exported references are replaced by the local ids collected above, in the
		// container's order.
		documentType.setId(null);
		documentType.setThirdPartTypes(thirdPartTypes);
		String name = documentType.getName();
		// A counter starting at 2 is appended until no type has the name. With "Invoice" and
		// "Invoice (2)" taken, the loop tries "Invoice (2)", then settles on "Invoice (3)". Each
		// attempt builds on the original name, so suffixes do not pile up.
		for (int i = 2; documentTypeDAO.count(Filters.eq("name", documentType.getName())) > 0; i++) {
			documentType.setName(name + " (" + i + ")");
		}
		// Saved through the type service with notify true, before the templates and connector that
		// take the id string it ends up with.
		documentTypeServiceFactory.create(hostContext).save(documentType, user, sessionID, true);
		ITemplateLoader templateLoader = templateLoaderFactory.create(hostContext);
		for (Template template : container.templates()) {
			// Each template is detached from its exported id and tied to the new type's id string.
			template.setId(null);
			template.setDocumentType(documentType.getIdString());
			templateLoader.createIndexTemplate(template);
		}
		if (dmsConnector != null) {
			dmsConnector.setId(null);
			dmsConnector.setDocumentTypeID(documentType.getIdString());
			// buyers must not be null when a connector is given; it is copied into a fresh list.
			dmsConnector.setBuyerIds(new ArrayList<>(buyers));
			outputConnectorDAOFactory.create(hostContext).save(dmsConnector);
		}
	}
}
