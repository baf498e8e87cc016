/*
 * Lists, downloads, retries and deletes documents whose stored state is ERROR for one host. Each
 * per-document operation rereads the bean through inError, so a document that left ERROR since it
 * was listed is skipped. A retry clears the error message, moves the bean to INTERPRETATION, saves
 * it, and sends the capture actor an interpretation command without a reply address. Deletion goes
 * through the document bean service, which is created per removal from its factory.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorSingleDocumentCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Stream;

import org.apache.pekko.actor.typed.ActorRef;

/** Documents in error (also IDocumentErrorDeleteService). */
public class DocumentErrorService implements IDocumentErrorService, IDocumentErrorDeleteService {
	private final HostContext hostContext;
	private final DocumentBeanDao documentBeanDao;
	private final DocumentFileDaoFactory documentFileDaoFactory;
	private final ActorRef<OBCommand> captureActor;
	private final IDocumentBeanServiceFactory documentBeanServiceFactory;

	@Inject
	public DocumentErrorService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory,
			DocumentFileDaoFactory documentFileDaoFactory, ActorRef<OBCommand> captureActor,
			IDocumentBeanServiceFactory documentBeanServiceFactory) {
		this.hostContext = hostContext;
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.documentFileDaoFactory = documentFileDaoFactory;
		this.captureActor = captureActor;
		this.documentBeanServiceFactory = documentBeanServiceFactory;
	}

	/**
	 * Null info, an unknown id or any state other than ERROR all give null.
	 */
	private DocumentBean inError(DocumentInformation info) {
		DocumentBean bean = info == null ? null : documentBeanDao.getById(info.getID());
		return bean != null && bean.getState() == DocumentState.ERROR ? bean : null;
	}

	@Override
	public CompletionStage<Stream<DocumentInformation>> getDocumentInError() {
		// The query matches the state name, and the cursor is read fully into a list inside the
		// async task before a stream is returned.
		return CompletableFuture.supplyAsync(() -> documentBeanDao.find(Filters.eq("state", DocumentState.ERROR.name()))
				.map(DocumentInformation::new).into(new ArrayList<>()).stream());
	}

	@Override
	public CompletionStage<DocumentFile> downloadErrorDocuments(DocumentInformation document) {
		return CompletableFuture.supplyAsync(() -> {
			DocumentBean bean = inError(document);
			// Returns null when the document is no longer in error or its file is missing;
			// otherwise a copy of the stored file carrying the document's file name.
			DocumentFile file = bean == null ? null : documentFileDaoFactory.create(hostContext).getById(bean.getFileId());
			return file == null ? null : new DocumentFile(file.getId(), bean.getFileName(), file.getContentType(),
					file.getFileSize(), file.getContent());
		});
	}

	@Override
	public void retryToHandleErrorDocument(List<DocumentInformation> documents) {
		for (DocumentInformation info : documents) {
			DocumentBean bean = inError(info);
			if (bean == null)
				continue;
			bean.setErrorMessage(null);
			bean.changeState(DocumentState.INTERPRETATION);
			documentBeanDao.saveWithoutRpage(bean);
			captureActor.tell(new InterpretOrchestratorSingleDocumentCommand(hostContext, HeavyTaskPriority.NORMAL, null,
					bean, false, true));
		}
	}

	@Override
	public boolean deleteErrorDocuments(List<DocumentInformation> documents, OBUser user) {
		// True only when every entry was in error and its removal succeeded, and an empty list
		// gives true. A failure does not stop the loop, and when the bean is null, && skips the
		// remove call.
		boolean all = true;
		for (DocumentInformation info : documents) {
			DocumentBean bean = inError(info);
			all &= bean != null && documentBeanServiceFactory.create(hostContext).remove(bean.getIdString(), false, true, false);
		}
		return all;
	}
}
