/*
 * Lists the image formats pages are rendered to, each with its file extension and MIME content
 * type; only JPG is defined.
 */
package com.drarotro.module.pdf;

/** Image formats pages are rendered to. */
public enum ImgFormat {
	JPG("jpg", "image/jpeg");

	private final String extension;
	private final String contentType;

	ImgFormat(String extension, String contentType) {
		this.extension = extension;
		this.contentType = contentType;
	}

	public String getExtension() {
		return extension;
	}

	public String getContentType() {
		return contentType;
	}
}
