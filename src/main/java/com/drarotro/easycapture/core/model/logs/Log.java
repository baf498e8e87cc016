/*
 * Audit entry recording what was done (ACTION), under which area (TOPIC), to which target and by
 * whom. It also has fields filled at storage time and an optional DMS id. Every field has a
 * setter, so the storing code can complete the entry after creation.
 */
package com.drarotro.easycapture.core.model.logs;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

/** One audit log entry; date, sequence, previousHash and hash are set when it is stored. */
public class Log extends OBRecordableObject {

	/**
	 * Kind of operation logged.
	 */
	public enum ACTION { ADD, UPDATE, DELETE, VALIDATE, CHECK }

	/**
	 * Area the entry is filed under.
	 */
	public enum TOPIC { ACCOUNTS, APPLICATION, BUYERS, DOCUMENTS, GROUPS, TEMPLATES, THIRDPART, USERS, LOGS }

	private String message;
	private ACTION action;
	private TOPIC topic;
	private String targetID;
	/**
	 * A plain string; nothing here checks it against a user record.
	 */
	private String user;
	private long date;
	private long sequence;
	private String previousHash;
	private String hash;
	/** The DMS id a document got, on the log of its sending. */
	private String idDMS;

	/**
	 * Empty instance to be filled through the setters.
	 */
	public Log() {
	}

	/**
	 * Sets only what the caller knows. date and sequence stay 0, and previousHash, hash and idDMS
	 * stay null until set later.
	 */
	public Log(String message, ACTION action, TOPIC topic, String targetID, String user) {
		this.message = message;
		this.action = action;
		this.topic = topic;
		this.targetID = targetID;
		this.user = user;
	}

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public ACTION getAction() { return action; }
	public void setAction(ACTION action) { this.action = action; }
	public TOPIC getTopic() { return topic; }
	public void setTopic(TOPIC topic) { this.topic = topic; }
	public String getTargetID() { return targetID; }
	public void setTargetID(String targetID) { this.targetID = targetID; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public long getSequence() { return sequence; }
	public void setSequence(long sequence) { this.sequence = sequence; }
	public String getPreviousHash() { return previousHash; }
	public void setPreviousHash(String previousHash) { this.previousHash = previousHash; }
	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }
	public String getIdDMS() { return idDMS; }
	public void setIdDMS(String idDMS) { this.idDMS = idDMS; }
}
