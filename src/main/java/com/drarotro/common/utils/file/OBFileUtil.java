package com.drarotro.common.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

/**
 * Files of the capture server: its temp folder and helpers around files.
 */
public final class OBFileUtil {

	private OBFileUtil() {
	}

	public static File getCaptureTempFolder() {
		File folder = new File(System.getProperty("java.io.tmpdir"), "capture-temp");
		folder.mkdirs();
		return folder;
	}

	public static void removeCaptureTemp() {
		FileUtils.deleteQuietly(getCaptureTempFolder());
	}

	/**
	 * 200 streaming the input (closed when sent) as an attachment of known length.
	 */
	public static Result getFileResultForBigFiles(InputStream in, String fileName, String contentType, long length) {
		return Results.ok().sendInputStream(in, length, Optional.of(contentType))
				.withHeader(Http.HeaderNames.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");
	}

	/**
	 * A new empty file with a unique name in the capture temp folder.
	 */
	public static File createFileInTempFolder(String baseName, String dotExtension) throws IOException {
		String safe = baseName == null ? "file" : baseName.replaceAll("[^\\w.-]", "_");
		return java.nio.file.Files.createTempFile(getCaptureTempFolder().toPath(), safe + "_", dotExtension).toFile();
	}

	public static boolean deleteFile(String path) {
		return path != null && FileUtils.deleteQuietly(new File(path));
	}

	public static File getFileInExportDataTempFolder(String name) {
		File folder = new File(getCaptureTempFolder(), "exportData");
		folder.mkdirs();
		return new File(folder, name);
	}

	/**
	 * 200 with the content (or its base64 text) as an attachment named fileName.
	 */
	public static Result getFileResult(InputStream in, String fileName, String contentType, long size, boolean base64)
			throws IOException {
		String type = contentType != null ? contentType : "application/octet-stream";
		Result result;
		if (base64) {
			try (InputStream content = in) {
				result = Results.ok(java.util.Base64.getEncoder().encodeToString(content.readAllBytes()));
			}
		} else {
			result = Results.ok().sendInputStream(in, size, Optional.of(type));
		}
		return result.withHeader(Http.HeaderNames.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
				.withHeader("fileName", fileName)
				.withHeader(Http.HeaderNames.ACCESS_CONTROL_EXPOSE_HEADERS, "Content-Disposition, fileName");
	}
}
