/*
 * Keeps page images in the same GridFS bucket as the files. They are found by their imageOf and
 * page metadata rather than by id.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;

import org.bson.Document;
import org.bson.conversions.Bson;

/** Page images (previews) of stored files, in GridFS with metadata {imageOf: fileId, page}. */
public class DocumentImageDao extends DocumentFileDao {

	@Inject
	public DocumentImageDao(@Assisted HostContext hostContext) {
		super(hostContext);
	}

	public DocumentFile getById(String fileId, int page) {
		// Null when no image exists for that page.
		return toFile(gridFS.find(page(fileId, page)).first());
	}

	public void save(String fileId, int page, byte[] image, String extension, String contentType) {
		// The page's old images are deleted first, so each save leaves a single image for that
		// page.
		delete(page(fileId, page));
		// Example: fileId "a1", page 3 and extension "png" store the file name "a1_3.png".
		save(new ByteArrayInputStream(image), fileId + "_" + page + "." + extension, contentType,
				new Document("imageOf", fileId).append("page", page));
	}

	private static Bson page(String fileId, int page) {
		return Filters.and(Filters.eq("metadata.imageOf", fileId), Filters.eq("metadata.page", page));
	}

	private void delete(Bson filter) {
		gridFS.find(filter).forEach(f -> gridFS.delete(f.getObjectId()));
	}

	public void deleteImages(String fileId) {
		// Removes every page image of the file and leaves the file itself in place.
		delete(Filters.eq("metadata.imageOf", fileId));
	}
}
