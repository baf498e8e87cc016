/*
 * Mutable bean for one decision on a DMS workflow task, identified by the task id and the DMS
 * configuration id. Jackson reads and writes it through getters and setters and ignores unknown
 * JSON properties.
 */
package com.drarotro.easycapture.core.model.output.dms.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// A decision on a DMS workflow task and, once applied, the task status the DMS answered.
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTaskValidation {

	private String idTask;
	private String dmsConfigID;
	/**
	 * A primitive, so a decision read from JSON with no approved property counts as not approved.
	 */
	private boolean approved;
	private String comment;
	private String status;

	public String getIdTask() { return idTask; }
	public void setIdTask(String idTask) { this.idTask = idTask; }
	public String getDmsConfigID() { return dmsConfigID; }
	public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
	public boolean isApproved() { return approved; }
	public void setApproved(boolean approved) { this.approved = approved; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
