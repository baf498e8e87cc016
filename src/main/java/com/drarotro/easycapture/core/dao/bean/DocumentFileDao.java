/*
 * Stores document source files in the host's GridFS bucket, keyed by ObjectId hex strings. Uploads
 * put the content type into the file metadata and return the new id. Reads turn a stored file into
 * a DocumentFile carrying an open download stream. Id-based lookups first check that the id is
 * well formed.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bson.Document;
import org.bson.types.ObjectId;

/** Source files of documents, in the host's GridFS bucket. */
public class DocumentFileDao {
	protected final GridFSBucket gridFS;

	@Inject
	public DocumentFileDao(@Assisted HostContext hostContext) {
		this.gridFS = hostContext.getGridFS();
	}

	public DocumentFile getById(String fileId) {
		return toFile(find(fileId));
	}

	protected DocumentFile toFile(GridFSFile file) {
		// The download stream is opened here and handed over inside the DocumentFile, so whoever
		// reads it must close it. contentType is null when the file has no metadata.
		return file == null ? null : new DocumentFile(file.getObjectId().toHexString(), file.getFilename(),
				file.getMetadata() != null ? file.getMetadata().getString("contentType") : null, file.getLength(),
				gridFS.openDownloadStream(file.getObjectId()));
	}

	private GridFSFile find(String fileId) {
		// A null or malformed id gives null instead of making the ObjectId constructor throw.
		return fileId != null && ObjectId.isValid(fileId) ? gridFS.find(Filters.eq("_id", new ObjectId(fileId))).first() : null;
	}

	public String save(InputStream content, String filename, String contentType, Document metadata) {
		Document meta = metadata != null ? metadata : new Document();
		// Writes into the caller's metadata document when one is given, overwriting any
		// contentType key already there.
		meta.put("contentType", contentType);
		return gridFS.uploadFromStream(filename, content, new GridFSUploadOptions().metadata(meta)).toHexString();
	}

	public String save(File file, String filename, String contentType) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return save(in, filename, contentType, null);
		}
	}

	public boolean download(String fileId, File target) throws IOException {
		GridFSFile file = find(fileId);
		if (file == null)
			return false;
		// Overwrites an existing target file. When the id is unknown, the method returns false
		// before the target is created.
		try (var out = Files.newOutputStream(target.toPath())) {
			gridFS.downloadToStream(file.getObjectId(), out);
		}
		return true;
	}

	public void delete(String fileId) {
		// Unknown or malformed ids are ignored, because the ObjectId is built only after find
		// succeeds.
		if (find(fileId) != null)
			gridFS.delete(new ObjectId(fileId));
	}
}
