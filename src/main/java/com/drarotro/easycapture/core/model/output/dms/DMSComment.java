/*
 * Mutable comment on a DMS document, with its author, date and an optional task link. Unknown JSON
 * properties are ignored.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// A comment on a document held by a DMS; id 0 means not yet posted to the DMS.
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSComment {

	/**
	 * A long that defaults to 0, which is why 0 can mark a comment the DMS has not yet numbered.
	 */
	private long id;
	private String text;
	private String authorID;
	/**
	 * author and authorID are set separately, and nothing keeps them consistent.
	 */
	private String author;
	private long date;
	private String idTask;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getAuthorID() { return authorID; }
	public void setAuthorID(String authorID) { this.authorID = authorID; }
	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public String getIdTask() { return idTask; }
	public void setIdTask(String idTask) { this.idTask = idTask; }
}
