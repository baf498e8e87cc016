/*
 * Turns an uploaded file into a stored document. A new DocumentBean starts in ABSORPTION. When the
 * file, converted to PDF if needed, is stored, the bean moves to INTERPRETATION; on any failure
 * the raw upload is stored and the bean moves to ERROR. The upload and any temporary PDF are
 * deleted before the bean is saved. Only a bean left in INTERPRETATION is then sent to the capture
 * actor for interpretation.
 */
package com.drarotro.easycapture.core.services.input.manual;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorSingleDocumentCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.PdfTools;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.pekko.actor.typed.ActorRef;

public class DirectUploadAbsorptionService implements IDirectUploadAbsorptionService {
	private static final OBLogger logger = new OBLogger(DirectUploadAbsorptionService.class);

	private final HostContext hostContext;
	private final DocumentBeanDao documentBeanDao;
	private final DocumentFileDao documentFileDao;
	private final IBuyerServiceFactory buyerServiceFactory;
	/**
	 * Actor that receives the interpretation command; tell sends it without waiting for a reply.
	 */
	private final ActorRef<OBCommand> captureActor;

	@Inject
	public DirectUploadAbsorptionService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory,
			DocumentFileDaoFactory documentFileDaoFactory, IBuyerServiceFactory buyerServiceFactory,
			ActorRef<OBCommand> captureActor) {
		this.hostContext = hostContext;
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.documentFileDao = documentFileDaoFactory.create(hostContext);
		this.buyerServiceFactory = buyerServiceFactory;
		this.captureActor = captureActor;
	}

	/** Images become one-page PDFs; a file that is neither is kept as is and its document goes to ERROR. */
	@Override
	public void processFile(File file, InputWay inputWay, String originalFileName, boolean highPriority)
			throws IOException {
		DocumentBean bean = new DocumentBean();
		bean.setFileName(originalFileName);
		bean.setInputWay(inputWay);
		bean.changeState(DocumentState.ABSORPTION);
		// A buyer is set only when the input way names exactly one; with none or several, the bean
		// stays without a buyer.
		if (inputWay.getBuyerIDs() != null && inputWay.getBuyerIDs().size() == 1)
			bean.setBuyer(buyerServiceFactory.create(hostContext).getBuyerByID(inputWay.getBuyerIDs().get(0)));
		// pdf starts as the upload itself and differs from file only after conversion, which the
		// stored name and the cleanup below rely on.
		File pdf = file;
		try {
			if (!PdfTools.isPdf(file)) {
				// Temporary file in the host's temp folder, removed in the finally block.
				pdf = File.createTempFile("absorb_", ".pdf", hostContext.getTempFolder());
				PdfTools.imageToPdf(file, pdf);
			}
			bean.setNbPage(PdfTools.pageCount(pdf));
			bean.setFileId(documentFileDao.save(pdf,
					pdf != file ? FilenameUtils.getBaseName(originalFileName) + ".pdf" : originalFileName, "application/pdf"));
			bean.changeState(DocumentState.INTERPRETATION);
		} catch (Exception e) {
			logger.warn(hostContext, "Absorption of " + originalFileName + " failed: " + e.getMessage());
			// If this save also throws, the finally block still deletes the files and the bean is
			// never saved.
			bean.setFileId(documentFileDao.save(file, originalFileName, "application/octet-stream"));
			bean.setErrorMessage("Unreadable file: " + e.getMessage());
			bean.changeState(DocumentState.ERROR);
		} finally {
			// The upload is deleted on every path, after its content has been stored or the
			// failure handled.
			if (pdf != file)
				pdf.delete();
			file.delete();
		}
		// Saved before the log line, which reads the bean's id, and before the actor is told.
		documentBeanDao.save(bean);
		logger.info(hostContext, "Document " + bean.getIdString() + " absorbed from " + originalFileName);
		// ERROR beans are not interpreted. highPriority maps to HIGH or NORMAL, and the two false
		// flags are handed to the command as they are.
		if (bean.getState() == DocumentState.INTERPRETATION)
			captureActor.tell(new InterpretOrchestratorSingleDocumentCommand(hostContext,
					highPriority ? HeavyTaskPriority.HIGH : HeavyTaskPriority.NORMAL, null, bean, false, false));
	}
}
