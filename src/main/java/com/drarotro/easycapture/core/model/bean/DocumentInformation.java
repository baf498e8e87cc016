/*
 * Flat, list-ready copy of a document's main fields. The DocumentBean constructor flattens the
 * buyer and the third party into id and name pairs. Jackson can also build one from JSON through
 * the no-argument constructor and the setters, ignoring unknown properties. It stores these values
 * and has no other behaviour.
 */
package com.drarotro.easycapture.core.model.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Light description of a document for lists (also of documents and input files in error). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentInformation {
	/**
	 * String form of the document id, taken from getIdString. Its accessors are getID and setID.
	 */
	private String ID;
	private String fileName;
	private String fileId;
	private DocumentState state;
	private String buyerID;
	private String buyerName;
	private String thirdPartID;
	private String thirdPartName;
	private String documentType;
	private String templateID;
	/**
	 * Page count as the bean reports it, and 0 on an instance built empty.
	 */
	private int nbPage;
	/**
	 * Both dates are plain long values copied from the bean, and 0 until set.
	 */
	private long creationDate;
	private long modificationDate;
	/**
	 * locked and userEditingName are copied from the bean side by side, but nothing here requires
	 * a name when locked is true.
	 */
	private boolean locked;
	private String userEditingName;
	/**
	 * Null unless the bean carries an error message.
	 */
	private String errorMessage;

	/**
	 * Empty instance for Jackson to fill through the setters.
	 */
	public DocumentInformation() {
	}

	/**
	 * Copies each value once, so later changes to the bean are not seen here. When the bean has no
	 * buyer or no third party, the matching id and name stay null and nothing fails.
	 */
	public DocumentInformation(DocumentBean b) {
		ID = b.getIdString();
		fileName = b.getFileName();
		fileId = b.getFileId();
		state = b.getState();
		if (b.getBuyer() != null) {
			buyerID = b.getBuyer().getIdString();
			buyerName = b.getBuyer().getName();
		}
		if (b.getThirdPart() != null) {
			thirdPartID = b.getThirdPart().getIdString();
			thirdPartName = b.getThirdPart().getName();
		}
		documentType = b.getDocumentType();
		templateID = b.getTemplateID();
		nbPage = b.getNbPage();
		creationDate = b.getCreationDate();
		modificationDate = b.getModificationDate();
		locked = b.isLocked();
		userEditingName = b.getUserEditingName();
		errorMessage = b.getErrorMessage();
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public DocumentState getState() {
		return state;
	}

	public void setState(DocumentState state) {
		this.state = state;
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getThirdPartID() {
		return thirdPartID;
	}

	public void setThirdPartID(String thirdPartID) {
		this.thirdPartID = thirdPartID;
	}

	public String getThirdPartName() {
		return thirdPartName;
	}

	public void setThirdPartName(String thirdPartName) {
		this.thirdPartName = thirdPartName;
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

	public int getNbPage() {
		return nbPage;
	}

	public void setNbPage(int nbPage) {
		this.nbPage = nbPage;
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

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getUserEditingName() {
		return userEditingName;
	}

	public void setUserEditingName(String userEditingName) {
		this.userEditingName = userEditingName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
