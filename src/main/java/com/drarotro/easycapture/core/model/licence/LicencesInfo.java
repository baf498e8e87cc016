package com.drarotro.easycapture.core.model.licence;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Licence state of a host: valid licences (limits add up) and documents counted since the last licence birthday. */
public class LicencesInfo {

	private final List<LicenceInfo> licences;
	private final Set<String> countedDocuments = ConcurrentHashMap.newKeySet();

	public LicencesInfo(List<LicenceInfo> licences) {
		this.licences = new CopyOnWriteArrayList<>(licences);
	}

	public List<LicenceInfo> getLicences() {
		return List.copyOf(licences);
	}

	public void addLicence(LicenceInfo licence) {
		licences.add(licence);
	}

	public void removeLicence(String activationKey) {
		licences.removeIf(l -> l.getActivationKey().equals(activationKey));
	}

	/** Drops the licences expired at now; true when some remain. */
	public boolean removeExpired(long now) {
		licences.removeIf(l -> !l.isValid(now));
		return !licences.isEmpty();
	}

	public int getMaxClients() {
		return licences.stream().mapToInt(LicenceInfo::getMaxClients).sum();
	}

	public long getMaxDocuments() {
		return licences.stream().mapToLong(LicenceInfo::getMaxDocuments).sum();
	}

	public boolean isAdvancedMode() {
		return licences.stream().anyMatch(LicenceInfo::isAdvancedMode);
	}

	public long getDocumentCount() {
		return countedDocuments.size();
	}

	/** Counts the document once; false when it is new and the document limit is reached. */
	public synchronized boolean countDocument(String documentID) {
		return countedDocuments.contains(documentID) || countedDocuments.size() < getMaxDocuments() && countedDocuments.add(documentID);
	}

	public void resetDocumentCount() {
		countedDocuments.clear();
	}
}
