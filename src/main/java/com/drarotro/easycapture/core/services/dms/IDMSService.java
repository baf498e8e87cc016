/*
 * Declares the operations a host's DMS service offers: managing stored DMS configs, reading types,
 * users, folders, lists and workflows from a DMS, sending documents and page images, and handling
 * comments and task validation. Calls that wait on a remote DMS mostly return a CompletionStage,
 * while config storage, type binding, comments and list synchronisation return their result
 * directly. The target DMS is named either by a DMSConfig object or by its ID string, so an
 * implementation resolves the ID string to a config itself.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.list.DMSList;
import com.drarotro.easycapture.core.model.output.dms.list.DMSListMappingItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.CompletionStage;

// The DMS configs of a host and what is read from or written to those DMS over HTTP.
public interface IDMSService {

	CompletionStage<Boolean> checkConnexion(DMSConfig dmsConfig, boolean pCrypted);

	CompletionStage<List<DMSType>> getDMSTypes(DMSConfig dmsConfig);

	CompletionStage<DMSType> getDMSType(DMSConfig dmsConfig, String idType);

	List<DMSMappingVariable> getTypeVariables(String idDocumentType, Template template);

	Iterable<DMSConfig> getDmsConfigsCryptedFromDB();

	Iterable<DMSConfig> getDmsConfigs();

	DMSConfig getDmsConfig(String id);

	/**
	 * Two overloads build a type binding: this one ties the DMS type to a document type given by
	 * its ID, the next one ties it to a template and takes a flag for third-party content.
	 */
	DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, String idDocumentType);

	DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, Template template, boolean containThirdPart);

	boolean saveDMSConfig(OBUser user, DMSConfig dmsConfig, boolean encryptPassword);

	boolean deleteDMSConfig(OBUser user, String id);

	/**
	 * Returns nothing, so the onSent callback is the only hook a caller gets for work that must
	 * follow the send.
	 */
	void sendManually(String dmsConfigID, String idDMSType, String idDocument, List<DMSMetadataValue> values, OBUser user, Runnable onSent);

	CompletionStage<String> sendDocument(DocumentBean bean, DMSConnector connector);

	CompletionStage<List<DMSUser>> getDMSUsers(String dmsConfigID);

	DMSFolder getDMSRootFolder(String dmsConfigID);

	CompletionStage<List<DMSItem>> getContentOfDMSFolder(DMSFolder folder, boolean withDocuments);

	CompletionStage<DMSItem> createFolder(DMSFolder parent, String name, OBUser user);

	CompletionStage<DMSItem> renameDMSItem(DMSItem item, String name, OBUser user);

	CompletionStage<List<JsonNode>> getWorkflows();

	CompletionStage<List<DMSComment>> getDMSCommentsFromDocument(DocumentBean bean, String dmsConfigID);

	// The HTTP status of the DMS (201 when kept waiting because the document is not in the DMS yet)
	int addNewComment(DMSConfig dmsConfig, String idDocument, DMSComment comment, DMSUser user, String idTask);

	boolean editComment(DMSConfig dmsConfig, DMSComment comment, DMSUser user);

	boolean deleteDMSComments(DMSConfig dmsConfig, List<String> ids, DMSUser user);

	DMSTaskValidation handleExternTaskValidation(OBUser user, DMSTaskValidation validation);

	List<DMSList> getDMSLists(DMSConfig dmsConfig, boolean refresh);

	List<String> getCaptureItems();

	/**
	 * Declares OBAlreadyProcessingException, the only checked exception in this interface, so
	 * every caller must catch or rethrow it.
	 */
	void synchronizeList(DMSConfig dmsConfig, List<DMSListMappingItem> items, boolean deleteOldValues, OBUser user, String sessionID) throws OBAlreadyProcessingException;

	CompletionStage<DocumentFile> getPageImg(DocumentBean bean, String page);
}
