/*
 * Carrier of what the validation screen posts, read only through its getters. Jackson fills the
 * private fields directly because fieldVisibility is ANY, so the class needs no setters, and
 * unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the validation screen sends to save or validate a document (read through its fields). */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class InvoiceValidationBean {
	private FlatDocumentIndexes flatDocumentIndexes;
	private List<String> lockedObjects;
	private Map<String, List<DMSComment>> waitingDmsComments;
	private ThirdPart thirdPart;
	private String idBuyer;
	private String templateParentID;
	/**
	 * Starts as an empty list, so a request without this property gives an empty list and not
	 * null. The other collections stay null when they are absent.
	 */
	private List<AccountEntry> validAccountEntries = new ArrayList<>();
	/**
	 * A Long, so an absent duration stays null and can be told apart from 0.
	 */
	private Long validationDuration;
	private TemplateAccountEntry templateAccountEntry;
	/**
	 * False when absent from the JSON. Its getter is getSaveTemplateAccountEntry, not an
	 * is-prefixed name.
	 */
	private boolean saveTemplateAccountEntry;
	private DMSTaskValidation validationTask;
	/**
	 * Also false when absent, which makes sending non-synchronous unless the request asks for it.
	 */
	private boolean sendOutputSynchrone;

	public FlatDocumentIndexes getFlatDocumentIndexes() {
		return flatDocumentIndexes;
	}

	public List<String> getLockedObjects() {
		return lockedObjects;
	}

	public Map<String, List<DMSComment>> getWaitingDmsComments() {
		return waitingDmsComments;
	}

	public ThirdPart getThirdPart() {
		return thirdPart;
	}

	public String getIdBuyer() {
		return idBuyer;
	}

	public String getTemplateParentID() {
		return templateParentID;
	}

	public List<AccountEntry> getValidAccountEntries() {
		return validAccountEntries;
	}

	public Long getValidationDuration() {
		return validationDuration;
	}

	public TemplateAccountEntry getTemplateAccountEntry() {
		return templateAccountEntry;
	}

	public boolean getSaveTemplateAccountEntry() {
		return saveTemplateAccountEntry;
	}

	public DMSTaskValidation getValidationTask() {
		return validationTask;
	}

	public boolean getSendOutputSynchrone() {
		return sendOutputSynchrone;
	}
}
