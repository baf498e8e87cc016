/*
 * Holds one stored file's id, name, MIME type, size and content stream, and can rewrite the name
 * into a bare form that is ready for a header. The stream is kept as given and nothing here reads
 * or closes it, so whoever opened it must close it.
 */
package com.drarotro.easycapture.core.model.bean;

import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

/** A stored file (source or page image) with its content stream. */
public class DocumentFile {
	private String id;
	private String filename;
	private String contentType;
	private long fileSize;
	private InputStream content;

	public DocumentFile(String id, String filename, String contentType, long fileSize, InputStream content) {
		this.id = id;
		this.filename = filename;
		this.contentType = contentType;
		this.fileSize = fileSize;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public InputStream getContent() {
		return content;
	}

	/** Header-safe base name, with the extension of the content type. */
	public void normalizeFilename() {
		// Strips any directory part, then turns control characters, double quotes, backslashes and
		// semicolons into underscores. For example, "../scan;1" with type image/jpeg becomes
		// "scan_1", then "scan_1.jpg".
		String name = FilenameUtils.getName(filename == null ? "" : filename).replaceAll("[\\p{Cntrl}\"\\\\;]", "_");
		if (name.isBlank())
			name = id;
		if (FilenameUtils.getExtension(name).isEmpty() && contentType != null) {
			if (contentType.equals("application/pdf"))
				name += ".pdf";
			else if (contentType.startsWith("image/"))
				name += "." + contentType.substring(6).replace("jpeg", "jpg");
		}
		filename = name;
	}
}
