/*
 * Edits stored PDF documents for one host: it rotates pages of a document locked by the caller's
 * session, queues a reinterpretation through the capture actor, splits one document into page
 * ranges and merges several documents into one. Rotate, split and merge download the stored file
 * into a temp file in the host's temp folder, transform it with PdfTools, and save the result
 * through the file DAO. Temp files are deleted in finally blocks. newDocument builds each split or
 * merged document and copies buyer, third part, type, template and input way from a model bean.
 * Split and merge run in supplyAsync and send the new beans to the actor with tell, while
 * reinterpretation uses ask with a five-minute timeout.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorSingleDocumentCommand;
import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorSingleDocumentResponse;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.PdfTools;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.commons.io.FilenameUtils;
import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.Scheduler;
import org.apache.pekko.actor.typed.javadsl.AskPattern;

public class DocumentEditionService implements IDocumentEditionService {
	private static final OBLogger logger = new OBLogger(DocumentEditionService.class);

	private final HostContext hostContext;
	private final DocumentBeanDao documentBeanDao;
	private final DocumentFileDao documentFileDao;
	private final DocumentImageDaoFactory documentImageDaoFactory;
	private final IDocumentBeanService documentBeanService;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final ActorRef<OBCommand> captureActor;
	private final Scheduler scheduler;

	@Inject
	public DocumentEditionService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory,
			DocumentFileDaoFactory documentFileDaoFactory, DocumentImageDaoFactory documentImageDaoFactory,
			IDocumentBeanServiceFactory documentBeanServiceFactory, IBuyerServiceFactory buyerServiceFactory,
			ActorRef<OBCommand> captureActor, Scheduler scheduler) {
		this.hostContext = hostContext;
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.documentFileDao = documentFileDaoFactory.create(hostContext);
		this.documentImageDaoFactory = documentImageDaoFactory;
		this.documentBeanService = documentBeanServiceFactory.create(hostContext);
		this.buyerServiceFactory = buyerServiceFactory;
		this.captureActor = captureActor;
		this.scheduler = scheduler;
	}

	/**
	 * Creates an empty edit_*.pdf file in the host's temp folder; the caller owns it and must
	 * delete it.
	 */
	private File temp() throws IOException {
		return File.createTempFile("edit_", ".pdf", hostContext.getTempFolder());
	}

	/**
	 * A bean with a null state counts as absent, the same as a missing or deleted one, so callers
	 * treat it as unknown.
	 */
	private DocumentBean live(String id) {
		DocumentBean bean = documentBeanDao.getById(id);
		return bean == null || bean.getState() == null || bean.getState().isDeleted() ? null : bean;
	}

	/**
	 * On a failed download the temp file is removed before throwing, so callers only clean up
	 * files they actually received.
	 */
	private File download(DocumentBean bean) throws IOException {
		File file = temp();
		if (!documentFileDao.download(bean.getFileId(), file)) {
			file.delete();
			throw new IOException("The file of document " + bean.getIdString() + " is missing");
		}
		return file;
	}

	/**
	 * Only a document locked by this same session can be rotated. A missing bean, an unlocked
	 * bean, or a null or different session id returns false before any file is touched. rotations
	 * is passed unchanged to PdfTools.rotate.
	 */
	@Override
	public boolean rotatePDFPage(String id, HashMap<Integer, Integer> rotations, OBUser user, String sessionID)
			throws IOException {
		DocumentBean bean = documentBeanDao.getById(id);
		if (bean == null || !bean.isLocked() || sessionID == null || !sessionID.equals(bean.getUserEditingID()))
			return false;
		File source = download(bean);
		File rotated = temp();
		try {
			PdfTools.rotate(source, rotations, rotated);
			// The old file id is kept so that file can be cleaned up after the bean points at the
			// new one.
			String oldFileId = bean.getFileId();
			bean.setFileId(documentFileDao.save(rotated, bean.getFileName(), "application/pdf"));
			// Page sizes are recomputed from the rotated file, because rotation can change page
			// dimensions.
			bean.applyPageSizes(PdfTools.pageSizes(PdfTools.extractText(rotated)));
			documentBeanDao.saveWithoutRpage(bean);
			// This runs after the bean is saved, so the count in removeFileIfUnused no longer sees
			// this bean on the old id.
			removeFileIfUnused(oldFileId);
			return true;
		} catch (IllegalArgumentException e) {
			logger.warn(hostContext, "Rotation of document " + id + " refused: " + e.getMessage());
			return false;
		} finally {
			source.delete();
			rotated.delete();
		}
	}

	/**
	 * Image records for the id are always deleted; the file itself is deleted only when no bean's
	 * fileId still equals it.
	 */
	private void removeFileIfUnused(String fileId) {
		documentImageDaoFactory.create(hostContext).deleteImages(fileId);
		if (documentBeanDao.count(Filters.eq("fileId", fileId)) == 0)
			documentFileDao.delete(fileId);
	}

	/**
	 * Returns null rather than a failed stage when the document is unknown or deleted, or, with
	 * doOnlyDocumentAlreadyOnReinterpretation, when it is not already in REINTERPRETATION.
	 */
	@Override
	public CompletionStage<InterpretOrchestratorSingleDocumentResponse> reinterpretOneDocument(OBUser user, String id,
			String sessionID, boolean doOnlyDocumentAlreadyOnReinterpretation, boolean forceInterpretation,
			boolean highPriority) {
		DocumentBean bean = live(id);
		if (bean == null || doOnlyDocumentAlreadyOnReinterpretation && bean.getState() != DocumentState.REINTERPRETATION)
			return null;
		// True only when the lock belongs to the caller's session; its negation is the last
		// argument of the command.
		boolean lockedBySession = bean.isLocked() && sessionID != null && sessionID.equals(bean.getUserEditingID());
		// Without forceInterpretation, the request is refused when another session holds the lock
		// or when the state neither allows reinterpretation nor already is REINTERPRETATION.
		// Forcing skips both checks.
		if (!forceInterpretation && ((bean.isLocked() && !lockedBySession) || !(bean.getState().canBeReinterpreted()
				|| bean.getState() == DocumentState.REINTERPRETATION)))
			return null;
		// The bean is locked for this session and saved in REINTERPRETATION before the command is
		// sent.
		bean.lock(true, sessionID, user != null ? user.getIdString() : null, user != null ? user.getLogin() : null);
		bean.changeState(DocumentState.REINTERPRETATION);
		documentBeanDao.saveWithoutRpage(bean);
		HeavyTaskPriority priority = highPriority ? HeavyTaskPriority.HIGH : HeavyTaskPriority.NORMAL;
		// The stage fails if no reply arrives within five minutes, and the cast makes any other
		// reply type fail it with ClassCastException.
		return AskPattern.<OBCommand, OBCommand>ask(captureActor,
				replyTo -> new InterpretOrchestratorSingleDocumentCommand(hostContext, priority, replyTo, bean, false,
						!lockedBySession),
				Duration.ofMinutes(5), scheduler).thenApply(r -> (InterpretOrchestratorSingleDocumentResponse) r);
	}

	/**
	 * The name is the model's base name plus the suffix: invoice.pdf with suffix _2 gives
	 * invoice_2.pdf, and a model without a name gives document_2.pdf. The state is INTERPRETATION
	 * when the document will be reinterpreted, otherwise WORKFLOW_DONE.
	 */
	private DocumentBean newDocument(DocumentBean model, File pdf, String suffix, boolean reinterpret) throws IOException {
		DocumentBean bean = new DocumentBean();
		String name = FilenameUtils.getBaseName(model.getFileName() == null ? "document.pdf" : model.getFileName()) + suffix + ".pdf";
		bean.setFileName(name);
		bean.setFileId(documentFileDao.save(pdf, name, "application/pdf"));
		bean.applyPageSizes(PdfTools.pageSizes(PdfTools.extractText(pdf)));
		bean.setBuyer(model.getBuyer());
		bean.setThirdPart(model.getThirdPart());
		bean.setDocumentType(model.getDocumentType());
		bean.setTemplateID(model.getTemplateID());
		bean.setInputWay(model.getInputWay());
		bean.changeState(reinterpret ? DocumentState.INTERPRETATION : DocumentState.WORKFLOW_DONE);
		return documentBeanDao.save(bean);
	}

	/**
	 * No reply actor is given, so callers never receive the interpretation result.
	 */
	private void interpret(List<DocumentBean> beans, boolean highPriority, boolean keepParts) {
		beans.forEach(b -> captureActor.tell(new InterpretOrchestratorSingleDocumentCommand(hostContext,
				highPriority ? HeavyTaskPriority.HIGH : HeavyTaskPriority.NORMAL, null, b, keepParts, true)));
	}

	/**
	 * Each row of pageCouples holds two 1-based page numbers as strings, converted to 0-based for
	 * copyPages. For example, {"2", " 4 "} becomes {1, 3}, and row i gives the suffix _(i+1).
	 */
	@Override
	public CompletionStage<List<DocumentBean>> splitPDF(OBUser user, String id, String[][] pageCouples,
			boolean reinterpret, boolean highPriority) {
		return CompletableFuture.supplyAsync(() -> {
			DocumentBean source = live(id);
			// An unknown or deleted source fails the returned stage with IllegalArgumentException.
			if (source == null)
				throw new IllegalArgumentException("Unknown document " + id);
			List<DocumentBean> created = new ArrayList<>();
			File file = null;
			try {
				file = download(source);
				for (int i = 0; i < pageCouples.length; i++) {
					// A non-numeric entry throws NumberFormatException, which takes the rollback
					// path below.
					int from = Integer.parseInt(pageCouples[i][0].trim()) - 1, to = Integer.parseInt(pageCouples[i][1].trim()) - 1;
					File part = temp();
					try {
						PdfTools.copyPages(List.of(file), List.<int[]>of(new int[] { from, to }), part);
						created.add(newDocument(source, part, "_" + (i + 1), reinterpret));
					} finally {
						part.delete();
					}
				}
			} catch (IOException | RuntimeException e) {
				// Every part created so far is removed before the failure is rethrown. A checked
				// IOException is wrapped in IllegalStateException so it can leave the lambda.
				created.forEach(b -> documentBeanService.remove(b.getIdString(), false, false, false));
				throw e instanceof RuntimeException r ? r : new IllegalStateException("Split of document " + id + " failed", e);
			} finally {
				if (file != null)
					file.delete();
			}
			// The source is trashed with DELETE_SPLIT only after all parts were created.
			documentBeanService.putInTrash(source, DocumentState.DELETE_SPLIT, user);
			if (reinterpret)
				interpret(created, highPriority, false);
			return created;
		});
	}

	/**
	 * Completes with null, not a failure, when any id is unknown or deleted or when an IO step
	 * fails; runtime errors still fail the stage.
	 */
	@Override
	public CompletionStage<DocumentBean> mergePDF(OBUser user, List<String> ids, boolean reinterpret,
			boolean highPriority, String buyerID, boolean trashSources) {
		return CompletableFuture.supplyAsync(() -> {
			List<DocumentBean> sources = new ArrayList<>();
			for (String id : ids) {
				DocumentBean b = live(id);
				if (b == null)
					return null;
				sources.add(b);
			}
			List<File> files = new ArrayList<>();
			File merged = null;
			try {
				for (DocumentBean b : sources)
					files.add(download(b));
				merged = temp();
				PdfTools.copyPages(files, null, merged);
				// The first source is the model. A buyerID that resolves replaces its buyer on
				// that bean object, while an unresolvable buyerID leaves the buyer unchanged.
				DocumentBean model = sources.get(0);
				if (buyerID != null) {
					var buyer = buyerServiceFactory.create(hostContext).getBuyerByID(buyerID);
					if (buyer != null)
						model.setBuyer(buyer);
				}
				DocumentBean result = newDocument(model, merged, "_merged", reinterpret);
				// The sources are trashed with DELETE_MERGE only on request and only after the
				// merged document is saved.
				if (trashSources)
					documentBeanService.putInTrash(sources, DocumentState.DELETE_MERGE, user);
				if (reinterpret)
					interpret(List.of(result), highPriority, true);
				return result;
			} catch (IOException e) {
				logger.error(hostContext, "Merge of documents " + ids + " failed", e);
				return null;
			} finally {
				files.forEach(File::delete);
				if (merged != null)
					merged.delete();
			}
		});
	}
}
