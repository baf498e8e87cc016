/*
 * Output connector bound to one DMS config by id, with a DMSTypeBind for the type and metadata.
 * accepts and the shared settings come from AOutputConnector. Jackson builds this subtype when the
 * type property is DMSConnector.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.model.connectors.output.AOutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;

import java.util.List;

// Output connector sending the document file to a DMS, typed and with metadata filled as its DMSTypeBind says.
public class DMSConnector extends AOutputConnector {

	private String dmsConfigID;
	private DMSTypeBind dmsTypeBind;

	/**
	 * Lets Jackson build an empty instance from JSON.
	 */
	public DMSConnector() {
	}

	/**
	 * The shared settings go to the parent, which copies the two lists. The DMS fields are stored
	 * as given.
	 */
	public DMSConnector(String name, boolean active, int order, List<String> buyerIds, String documentTypeID, OutputTrigger trigger, List<String> options,
						String dmsConfigID, DMSTypeBind dmsTypeBind) {
		super(name, active, order, buyerIds, documentTypeID, trigger, options);
		this.dmsConfigID = dmsConfigID;
		this.dmsTypeBind = dmsTypeBind;
	}

	public String getDmsConfigID() { return dmsConfigID; }
	public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
	public DMSTypeBind getDmsTypeBind() { return dmsTypeBind; }
	public void setDmsTypeBind(DMSTypeBind dmsTypeBind) { this.dmsTypeBind = dmsTypeBind; }
}
