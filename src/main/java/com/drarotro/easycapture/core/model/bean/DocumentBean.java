/*
 * Holds one captured document as stored in MongoDB: its file, page sizes, buyer, third party,
 * template, indexes, state history, outputs and edit lock. changeState moves the state and stamps
 * the modification time. lock here and setEditor in InvoiceWorkflowFacade set the four lock fields
 * together. applyPageSizes derives the page count and page model from one map.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.docData.RDocument;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A captured document: its stored file, pages, buyer, third party, template, indexes, state and lock. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentBean extends OBRecordableObject {
	private String fileId;
	private String fileName;
	/**
	 * Set by applyPageSizes to the number of page sizes.
	 */
	private int nbPage;
	private DocumentState state;
	private DocumentState previousState;
	private String errorMessage;
	/**
	 * Stamped at construction; setCreationDate can replace it, e.g. with the stored value.
	 */
	private long creationDate = System.currentTimeMillis();
	/**
	 * changeState stamps this; setState does not.
	 */
	private long modificationDate;
	private long trashDate;
	/**
	 * True while someone holds the document for editing; the next three fields name the holder.
	 */
	private boolean locked;
	/**
	 * Session id of the lock holder, or the system value used by InvoiceWorkflowFacade.
	 */
	private String userEditingID;
	/**
	 * Hex id of the user holding the lock; isLocked compares users by it.
	 */
	private String userEditingIDUser;
	/**
	 * Login of the lock holder.
	 */
	private String userEditingName;
	private Buyer buyer;
	private ThirdPart thirdPart;
	private String documentType;
	private String templateID;
	private FlatDocumentIndexes flatDocumentIndexes;
	private List<String> lockedObjects;
	private boolean saved;
	private List<String> duplicatedDocuments;
	/**
	 * Built non-null, but the setters accept null; addDMSValidationTask rebuilds documentOutputs
	 * when it is null.
	 */
	private DocStatesManager docStatesManager = new DocStatesManager();
	private DocumentOutputs documentOutputs = new DocumentOutputs();
	private RDocument rdocument;
	/**
	 * Page index to page size; applyPageSizes reads key 0 for the first page.
	 */
	private Map<Integer, Rectangle> documentPagesRectangles = new HashMap<>();
	/**
	 * Channel the document came in by; Jackson picks the subtype from its type property.
	 */
	private InputWay inputWay;

	/**
	 * Sets the state and stamps modificationDate with the current time, which setState does not.
	 */
	public void changeState(DocumentState newState) {
		this.state = newState;
		this.modificationDate = System.currentTimeMillis();
	}

	/**
	 * Sets all four lock fields at once, as InvoiceWorkflowFacade.setEditor does; pass false and
	 * nulls to release.
	 */
	public void lock(boolean locked, String sessionID, String userID, String userName) {
		this.locked = locked;
		this.userEditingID = sessionID;
		this.userEditingIDUser = userID;
		this.userEditingName = userName;
	}

	public void applyPageSizes(Map<Integer, Rectangle> sizes) {
		// The page count is the map size, so keys are expected to run from 0 to n-1; e.g. keys 0,
		// 1, 2 give 3 pages.
		nbPage = sizes.size();
		// The map is kept as given, not copied.
		documentPagesRectangles = sizes;
		// Page model built from page 0's size, or null when that key is absent.
		rdocument = sizes.get(0) != null ? new RDocument(sizes.get(0)) : null;
	}

	public void addDMSValidationTask(DMSTaskValidation task, DMSUser user) {
		// Recreated when a setter or a loaded record left it null.
		if (documentOutputs == null)
			documentOutputs = new DocumentOutputs();
		documentOutputs.setValidationTask(task);
		// A null user clears the validation user.
		documentOutputs.setValidationUserID(user != null ? user.getIdString() : null);
	}

	@JsonIgnore
	public List<OBPairValue<String, String>> getDMSConfigsWithIDDMS() {
		// Each dmsIds entry becomes a key/value pair in the map's order, as an unmodifiable list;
		// empty when outputs or ids are null; ignored by Jackson.
		return documentOutputs == null || documentOutputs.getDmsIds() == null ? List.of()
				: documentOutputs.getDmsIds().entrySet().stream().map(e -> new OBPairValue<>(e.getKey(), e.getValue())).toList();
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getNbPage() {
		return nbPage;
	}

	public void setNbPage(int nbPage) {
		this.nbPage = nbPage;
	}

	public DocumentState getState() {
		return state;
	}

	/**
	 * Leaves modificationDate unchanged, unlike changeState.
	 */
	public void setState(DocumentState state) {
		this.state = state;
	}

	public DocumentState getPreviousState() {
		return previousState;
	}

	public void setPreviousState(DocumentState previousState) {
		this.previousState = previousState;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public long getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(long modificationDate) {
		this.modificationDate = modificationDate;
	}

	public long getTrashDate() {
		return trashDate;
	}

	public void setTrashDate(long trashDate) {
		this.trashDate = trashDate;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Changes only the flag; the holder fields stay as they are.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getUserEditingID() {
		return userEditingID;
	}

	public void setUserEditingID(String userEditingID) {
		this.userEditingID = userEditingID;
	}

	public String getUserEditingIDUser() {
		return userEditingIDUser;
	}

	public void setUserEditingIDUser(String userEditingIDUser) {
		this.userEditingIDUser = userEditingIDUser;
	}

	public String getUserEditingName() {
		return userEditingName;
	}

	public void setUserEditingName(String userEditingName) {
		this.userEditingName = userEditingName;
	}

	public Buyer getBuyer() {
		return buyer;
	}

	public void setBuyer(Buyer buyer) {
		this.buyer = buyer;
	}

	public ThirdPart getThirdPart() {
		return thirdPart;
	}

	public void setThirdPart(ThirdPart thirdPart) {
		this.thirdPart = thirdPart;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public FlatDocumentIndexes getFlatDocumentIndexes() {
		return flatDocumentIndexes;
	}

	public void setFlatDocumentIndexes(FlatDocumentIndexes flatDocumentIndexes) {
		this.flatDocumentIndexes = flatDocumentIndexes;
	}

	public List<String> getLockedObjects() {
		return lockedObjects;
	}

	public void setLockedObjects(List<String> lockedObjects) {
		this.lockedObjects = lockedObjects;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public List<String> getDuplicatedDocuments() {
		return duplicatedDocuments;
	}

	public void setDuplicatedDocuments(List<String> duplicatedDocuments) {
		this.duplicatedDocuments = duplicatedDocuments;
	}

	public DocStatesManager getDocStatesManager() {
		return docStatesManager;
	}

	public void setDocStatesManager(DocStatesManager docStatesManager) {
		this.docStatesManager = docStatesManager;
	}

	public DocumentOutputs getDocumentOutputs() {
		return documentOutputs;
	}

	public void setDocumentOutputs(DocumentOutputs documentOutputs) {
		this.documentOutputs = documentOutputs;
	}

	public RDocument getRdocument() {
		return rdocument;
	}

	public void setRdocument(RDocument rdocument) {
		this.rdocument = rdocument;
	}

	public Map<Integer, Rectangle> getDocumentPagesRectangles() {
		return documentPagesRectangles;
	}

	public void setDocumentPagesRectangles(Map<Integer, Rectangle> documentPagesRectangles) {
		this.documentPagesRectangles = documentPagesRectangles;
	}

	public InputWay getInputWay() {
		return inputWay;
	}

	public void setInputWay(InputWay inputWay) {
		this.inputWay = inputWay;
	}
}
