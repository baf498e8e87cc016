/*
 * Holds a buyer's third party: a free map of values, a personal account and a list of
 * account-entry templates with the id of the default one. The template methods all go through
 * entries(), which replaces a null list with an empty one. They also use entryIndex, which matches
 * templates on their id only, so an incoming template either overwrites the stored one with the
 * same id or is appended.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

/** A buyer's third party (supplier, customer...). */
public class ThirdPart extends OBRecordableObject {

	private String name;
	private String buyerID;
	private String partType;
	private Map<String, String> values = new HashMap<>();
	private String personalAccount;
	private List<TemplateAccountEntry> templateAccountEntry = new ArrayList<>();
	private String defaultAccountTemplate;
	private boolean deleted;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getBuyerID() { return buyerID; }
	public void setBuyerID(String buyerID) { this.buyerID = buyerID; }
	public String getPartType() { return partType; }
	public void setPartType(String partType) { this.partType = partType; }
	public Map<String, String> getValues() { return values; }
	public void setValues(Map<String, String> values) { this.values = values; }
	public String getPersonalAccount() { return personalAccount; }
	public void setPersonalAccount(String personalAccount) { this.personalAccount = personalAccount; }
	public List<TemplateAccountEntry> getTemplateAccountEntry() { return templateAccountEntry; }
	public void setTemplateAccountEntry(List<TemplateAccountEntry> templateAccountEntry) { this.templateAccountEntry = templateAccountEntry; }
	public String getDefaultAccountTemplate() { return defaultAccountTemplate; }
	public void setDefaultAccountTemplate(String defaultAccountTemplate) { this.defaultAccountTemplate = defaultAccountTemplate; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }

	/** The given values overwrite, the others stay. */
	public void updateValues(Map<String, String> newValues) {
		// A null map left by setValues is replaced so putAll has a target; a null newValues
		// changes nothing.
		if (values == null) {
			values = new HashMap<>();
		}
		if (newValues != null) {
			values.putAll(newValues);
		}
	}

	/** Removes the stored templates absent from the list. */
	public void keepTemplateAccountEntry(List<TemplateAccountEntry> kept) {
		// A null list removes every stored template. Otherwise a template survives only if some
		// kept entry has an equal id; a stored template with a null id survives only when a kept
		// entry also has a null id.
		entries().removeIf(t -> kept == null || kept.stream().noneMatch(k -> Objects.equals(k.getId(), t.getId())));
	}

	/**
	 * Appends each given template whose id is null or not yet stored. The stream handles one
	 * element at a time, so a second template with an id that was just appended is skipped.
	 */
	public void addMissingTemplateAccountEntry(List<TemplateAccountEntry> entries) {
		if (entries != null) {
			entries.stream().filter(e -> entryIndex(e) < 0).forEach(entries()::add);
		}
	}

	public void replaceOrAddTemplateAccountEntry(TemplateAccountEntry entry) {
		if (entry != null) {
			int i = entryIndex(entry);
			// Replacing in place keeps the template's position: with stored ids A and B, a new B
			// goes to index 1, while a new C is appended.
			if (i >= 0) {
				templateAccountEntry.set(i, entry);
			} else {
				entries().add(entry);
			}
		}
	}

	public void updateDefaultTemplate(String defaultTemplate) { this.defaultAccountTemplate = defaultTemplate; }

	private List<TemplateAccountEntry> entries() {
		if (templateAccountEntry == null) {
			templateAccountEntry = new ArrayList<>();
		}
		return templateAccountEntry;
	}

	private int entryIndex(TemplateAccountEntry entry) {
		List<TemplateAccountEntry> list = entries();
		// Returns the first stored position whose id equals the entry's id, or -1 when none
		// matches or the entry's id is null.
		return entry.getId() == null ? -1 : IntStream.range(0, list.size()).filter(i -> entry.getId().equals(list.get(i).getId())).findFirst().orElse(-1);
	}
}
