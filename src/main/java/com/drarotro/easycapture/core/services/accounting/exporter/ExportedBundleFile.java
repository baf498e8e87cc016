/*
 * Extends an export result with the written file, its content type and a file name, all set once
 * in the constructor. The file name is a separate field, so it can differ from the name of the
 * File on disk.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;

import java.io.File;

/** Result of a bundle export written to a file. */
public class ExportedBundleFile extends ExportedBundle {

	private final File file;
	private final String contentType;
	private final String fileName;

	public ExportedBundleFile(AccountEntryBundle bundle, AccountEntryBundle.STATE result, File file, String contentType, String fileName) {
		super(bundle, result);
		this.file = file;
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public File getFile() { return file; }
	public String getContentType() { return contentType; }
	public String getFileName() { return fileName; }
}
