/*
 * Carries one source-to-target value pair bound from JSON, where extra properties are ignored.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A transcoding: a read value replaced by another. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranscodTransport {

	/**
	 * Either side may be null, and nothing here checks them.
	 */
	private String source;
	private String target;

	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }
	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target; }
}
