/*
 * Immutable record of one licence's key, limits, mode and dates, with a validity test.
 * LicencesInfo sums the limits of several licences.
 */
package com.drarotro.easycapture.core.model.licence;

/** A licence granted by the licence server (dates in epoch ms; expirationDate -1 = never). */
public class LicenceInfo {

	private final String activationKey;
	private final int maxClients;
	private final long maxDocuments;
	private final boolean advancedMode;
	private final long activationDate;
	private final long expirationDate;

	public LicenceInfo(String activationKey, int maxClients, long maxDocuments, boolean advancedMode, long activationDate, long expirationDate) {
		this.activationKey = activationKey;
		this.maxClients = maxClients;
		this.maxDocuments = maxDocuments;
		this.advancedMode = advancedMode;
		this.activationDate = activationDate;
		this.expirationDate = expirationDate;
	}

	/**
	 * Any negative expirationDate counts as never expiring, not only -1. When now equals the
	 * expiration date, the licence is already invalid. For example, with expiration 5000, now 4999
	 * is valid and now 5000 is invalid.
	 */
	public boolean isValid(long now) {
		return expirationDate < 0 || expirationDate > now;
	}

	public String getActivationKey() { return activationKey; }
	public int getMaxClients() { return maxClients; }
	public long getMaxDocuments() { return maxDocuments; }
	public boolean isAdvancedMode() { return advancedMode; }
	public long getActivationDate() { return activationDate; }
	public long getExpirationDate() { return expirationDate; }
}
