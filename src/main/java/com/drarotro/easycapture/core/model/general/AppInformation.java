/*
 * Stored settings of a host: two switches and a default document type. It shares the
 * OBRecordableObject base with Log, DMSConfig and the output connectors. The boolean getters use a
 * get prefix rather than is. Both switches are false and the default type is null until set.
 */
package com.drarotro.easycapture.core.model.general;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

/** The settings of a host. */
public class AppInformation extends OBRecordableObject {

	private boolean checkAuthentification;
	private boolean enableKeepConnexion;
	private String defaultDocumentType;

	public boolean getCheckAuthentification() { return checkAuthentification; }
	public void setCheckAuthentification(boolean checkAuthentification) { this.checkAuthentification = checkAuthentification; }
	public boolean getEnableKeepConnexion() { return enableKeepConnexion; }
	public void setEnableKeepConnexion(boolean enableKeepConnexion) { this.enableKeepConnexion = enableKeepConnexion; }
	public String getDefaultDocumentType() { return defaultDocumentType; }
	public void setDefaultDocumentType(String defaultDocumentType) { this.defaultDocumentType = defaultDocumentType; }
}
