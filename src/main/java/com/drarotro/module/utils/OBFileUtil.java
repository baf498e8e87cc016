/*
 * Extracts the extension or base name of a file name by delegating to Commons IO's FilenameUtils.
 */
package com.drarotro.module.utils;

import org.apache.commons.io.FilenameUtils;

/** File name helpers. */
public final class OBFileUtil {

	public static String getExtension(String fileName) {
		return FilenameUtils.getExtension(fileName);
	}

	public static String getBaseName(String fileName) {
		return FilenameUtils.getBaseName(fileName);
	}
}
