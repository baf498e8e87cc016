package com.drarotro.easycapture.core.dao.mongoDAO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.bson.types.ObjectId;

/**
 * Base of every model stored in MongoDB: its id.
 */
public abstract class OBRecordableObject {

	protected ObjectId id;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	@JsonIgnore
	public String getIdString() {
		return id == null ? null : id.toHexString();
	}
}
