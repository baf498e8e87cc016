package com.drarotro.easycapture.core.model.users;

/** A user imported from a DMS, whose password belongs to the DMS. */
public class DMSUser extends OBUser {

	private String idDMSUser;
	private String idDMSConfig;

	public String getIdDMSUser() { return idDMSUser; }
	public void setIdDMSUser(String idDMSUser) { this.idDMSUser = idDMSUser; }
	public String getIdDMSConfig() { return idDMSConfig; }
	public void setIdDMSConfig(String idDMSConfig) { this.idDMSConfig = idDMSConfig; }
}
