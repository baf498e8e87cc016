/*
 * Holds the columns a user shows in one of three lists, kept per user and, optionally, per
 * document type.
 */
package com.drarotro.easycapture.core.model.users.customdisplay;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.List;

/** A user's columns of one list, for one document type (null: all). */
public class CustomDisplay extends OBRecordableObject {

	/**
	 * The three lists a column choice can apply to: documents, exports and trash.
	 */
	public enum DISPLAY_TYPE { DOCUMENT_LIST, EXPORT_LIST, TRASH_LIST }

	private DISPLAY_TYPE displayType;
	/**
	 * Starts empty; setColumns stores the given list itself, null included.
	 */
	private List<String> columns = new ArrayList<>();
	private String userID;
	private String documentTypeID;

	public DISPLAY_TYPE getDisplayType() { return displayType; }
	public void setDisplayType(DISPLAY_TYPE displayType) { this.displayType = displayType; }
	public List<String> getColumns() { return columns; }
	public void setColumns(List<String> columns) { this.columns = columns; }
	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }
	public String getDocumentTypeID() { return documentTypeID; }
	public void setDocumentTypeID(String documentTypeID) { this.documentTypeID = documentTypeID; }
}
