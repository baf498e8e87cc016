/*
 * Stored connection settings for one DMS, referred to elsewhere by its id as dmsConfigID. It holds
 * plain values only; no connecting, encrypting or decrypting happens here.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// A DMS: URL, account (password stored encrypted) and optional input (a folder whose documents are absorbed for a buyer).
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSConfig extends OBRecordableObject {

	private String name;
	private String url;
	private String login;
	private String password;
	/**
	 * inputFolderID and inputBuyerID are independent fields. Nothing here requires both of them to
	 * be set.
	 */
	private String inputFolderID;
	private String inputBuyerID;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getLogin() { return login; }
	public void setLogin(String login) { this.login = login; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getInputFolderID() { return inputFolderID; }
	public void setInputFolderID(String inputFolderID) { this.inputFolderID = inputFolderID; }
	public String getInputBuyerID() { return inputBuyerID; }
	public void setInputBuyerID(String inputBuyerID) { this.inputBuyerID = inputBuyerID; }
}
