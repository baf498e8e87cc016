/*
 * Contract for documents in error. Listing them and downloading one complete later through
 * CompletionStage, while a retry takes a whole batch.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.stream.Stream;

/** Documents whose absorption or interpretation failed. */
public interface IDocumentErrorService {

	CompletionStage<Stream<DocumentInformation>> getDocumentInError();

	CompletionStage<DocumentFile> downloadErrorDocuments(DocumentInformation document);

	/**
	 * Returns void, so the caller gets no outcome of the retry from this call.
	 */
	void retryToHandleErrorDocument(List<DocumentInformation> documents);
}
