/*
 * Supplies the bindings for an index script: the document's index map, the id of the index being
 * run, a unit number, and the buyer and third-party ids.
 */
package com.drarotro.easycapture.core.model.scripts;

import java.util.HashMap;
import java.util.Map;

/** Index script: "indexes" (id to value, a list for a multiple index), "value", "idUnit", "buyerID", "thirdPartID". */
public class ScriptIndexParameters extends ScriptParameters {

	private Map<String, Object> indexes = new HashMap<>();
	private String indexID;
	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int idUnit;
	private String buyerID;
	private String thirdPartID;

	public ScriptIndexParameters() {
	}

	public ScriptIndexParameters(Map<String, Object> indexes, String indexID, int idUnit, String buyerID, String thirdPartID) {
		this.indexes = indexes;
		this.indexID = indexID;
		this.idUnit = idUnit;
		this.buyerID = buyerID;
		this.thirdPartID = thirdPartID;
	}

	@Override
	protected void addBindings(Map<String, Object> bindings) {
		bindings.put("indexes", indexes);
		// "value" is the entry for indexID in the map, or null when that id is absent.
		bindings.put("value", indexes.get(indexID));
		bindings.put("idUnit", idUnit);
		bindings.put("buyerID", buyerID);
		bindings.put("thirdPartID", thirdPartID);
	}
}
