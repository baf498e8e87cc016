package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBObjectNotFoundException;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.customdisplay.CustomDisplay;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.index.display.DisplayBehavior;

import org.bson.types.ObjectId;

import java.util.List;

public interface IDocumentTypeService {

	Iterable<DocumentType> getAll();

	DocumentType getByID(String id);

	/** notify: logs the change. */
	void save(DocumentType documentType, OBUser user, String sessionID, boolean notify);

	/** In the background, with its templates and displays. */
	void sendDelete(String id, OBUser user, String sessionID) throws OBAlreadyProcessingException;

	/** documentTypeID null: the fields common to all types. */
	List<String> getDisplayableData(OBUser user, String documentTypeID);

	/** The user's display, else one with every column. */
	CustomDisplay getCustomDisplay(OBUser user, String documentTypeID, CustomDisplay.DISPLAY_TYPE displayType);

	void saveCustomDisplay(OBUser user, String documentTypeID, CustomDisplay customDisplay);

	DisplayBehavior getDisplayBehavior(ObjectId documentTypeID) throws OBObjectNotFoundException;
}
