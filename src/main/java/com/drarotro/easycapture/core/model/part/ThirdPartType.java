package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

/** A kind of third party (supplier, customer...). */
public class ThirdPartType extends OBRecordableObject {

	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
