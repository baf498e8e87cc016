/*
 * Renders one 0-based page of source at the given dpi and format on the heavy-task workers and
 * saves the bytes under the bean's file id. execute returns once the task is queued. The outcome
 * reaches replyTo later as a PDFProcessResponse.
 */
package com.drarotro.easycapture.core.actors.heavytask.pdftools.command;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureRuntime;
import com.drarotro.easycapture.core.actors.commands.ExecutableCommand;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.PdfTools;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.module.pdf.ImgFormat;

import java.io.File;

import org.apache.pekko.actor.typed.ActorRef;

/** Renders one page of a document's file as an image on the heavy-task workers and stores it as the page preview. */
public record PDFProcessOneThumbnailCommand(HostContext hostContext, HeavyTaskPriority priority, DocumentBean bean,
		ImgFormat format, int dpi, int page, ActorRef<OBCommand> replyTo, boolean deleteSource, File source)
		implements ExecutableCommand {
	private static final OBLogger logger = new OBLogger(PDFProcessOneThumbnailCommand.class);

	@Override
	public void execute(CaptureRuntime runtime) {
		DocumentImageDaoFactory images = runtime.get(DocumentImageDaoFactory.class);
		runtime.heavyTasks().submit(priority, () -> {
			boolean done = false;
			try {
				images.create(hostContext).save(bean.getFileId(), page, PdfTools.renderPage(source, page, dpi, format),
						format.getExtension(), format.getContentType());
				done = true;
			} catch (Exception e) {
				logger.error(hostContext, "Can't render page " + page + " of document " + bean.getIdString(), e);
			} finally {
				// The source file is deleted on request, and the reply is sent whenever replyTo is
				// set, whether rendering succeeded or not.
				if (deleteSource)
					source.delete();
				if (replyTo != null)
					replyTo.tell(new PDFProcessResponse(done));
			}
		});
	}
}
