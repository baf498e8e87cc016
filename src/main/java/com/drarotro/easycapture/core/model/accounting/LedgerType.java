/*
 * Stored ledger type with a name and a code, identified by the MongoDB id it inherits; only plain
 * accessors.
 */
package com.drarotro.easycapture.core.model.accounting;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

/** A kind of ledger (purchases, sales...). */
public class LedgerType extends OBRecordableObject {

	private String name;
	private String code;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
}
