package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Recognised document: the size of the whole document (its first page). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RDocument {
	private Rectangle rectangle;

	public RDocument() {
	}

	public RDocument(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}
}
