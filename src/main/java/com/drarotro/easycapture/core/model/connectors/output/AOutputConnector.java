/*
 * Common settings of an output connector, plus the test that decides whether the connector applies
 * to a document. accepts combines the active flag, the trigger, the document type and the buyer
 * list. Subclasses add the destination, and Jackson picks the subclass from the type property. By
 * default a new connector is active and triggers after videocodage.
 */
package com.drarotro.easycapture.core.model.connectors.output;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

// Where and when validated documents of some buyers and one document type are sent; JSON "type": the class name.
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = DMSConnector.class, name = "DMSConnector")})
public abstract class AOutputConnector extends OBRecordableObject {

	private String name;
	private boolean active = true;
	private int order;
	private List<String> buyerIds = new ArrayList<>();
	private String documentTypeID;
	private OutputTrigger trigger = OutputTrigger.AFTER_VIDEOCODAGE;
	private List<String> options = new ArrayList<>();

	protected AOutputConnector() {
	}

	// Copies buyerIds and options into new lists, so later changes to the caller's lists are not
	// seen. Both lists must be non-null here, whereas the setters store lists as given.
	protected AOutputConnector(String name, boolean active, int order, List<String> buyerIds, String documentTypeID, OutputTrigger trigger, List<String> options) {
		this.name = name;
		this.active = active;
		this.order = order;
		this.buyerIds = new ArrayList<>(buyerIds);
		this.documentTypeID = documentTypeID;
		this.trigger = trigger;
		this.options = new ArrayList<>(options);
	}

	// An inactive connector never accepts. A null documentTypeID matches any type, and a null or
	// empty buyerIds matches any buyer. For example, with buyerIds [b1], type invoice and trigger
	// AFTER_VIDEOCODAGE, accepts(b1, invoice, AFTER_VIDEOCODAGE) is true, while accepts(b2,
	// invoice, AFTER_VIDEOCODAGE) and accepts(b1, invoice, AFTER_ACCOUNTS_ENTRY) are false.
	public boolean accepts(String buyerId, String documentType, OutputTrigger pTrigger) {
		return active && trigger == pTrigger && (documentTypeID == null || documentTypeID.equals(documentType))
				&& (buyerIds == null || buyerIds.isEmpty() || buyerIds.contains(buyerId));
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public int getOrder() { return order; }
	public void setOrder(int order) { this.order = order; }
	public List<String> getBuyerIds() { return buyerIds; }
	public void setBuyerIds(List<String> buyerIds) { this.buyerIds = buyerIds; }
	public String getDocumentTypeID() { return documentTypeID; }
	public void setDocumentTypeID(String documentTypeID) { this.documentTypeID = documentTypeID; }
	public OutputTrigger getTrigger() { return trigger; }
	public void setTrigger(OutputTrigger trigger) { this.trigger = trigger; }
	public List<String> getOptions() { return options; }
	public void setOptions(List<String> options) { this.options = options; }
}
