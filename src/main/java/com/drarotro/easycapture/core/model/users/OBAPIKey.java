/*
 * Holds a user's API key with its name, creation time and expiry; the expiry check uses a time the
 * caller passes in.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

/** API key of a user; expirationDate is epoch milliseconds, -1 for never. */
public class OBAPIKey extends OBRecordableObject {

	private String userID;
	private String name;
	private String key;
	private long creationDate;
	private long expirationDate = -1;

	public boolean isValid(long now) {
		// A negative expiry never lapses. Otherwise the key is valid only strictly before the
		// expiry: an expiry of 1000 is valid at 999 and not at 1000.
		return expirationDate < 0 || expirationDate > now;
	}

	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public long getCreationDate() { return creationDate; }
	public void setCreationDate(long creationDate) { this.creationDate = creationDate; }
	public long getExpirationDate() { return expirationDate; }
	public void setExpirationDate(long expirationDate) { this.expirationDate = expirationDate; }
}
