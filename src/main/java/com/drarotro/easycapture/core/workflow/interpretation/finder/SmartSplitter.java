/*
 * Splits a scanned file into page ranges, one per document: the interpreter reads the file's
 * pages, and the detector manager tests each page's text for being a page to drop or a page that
 * begins a new document. A loop keeps the 0-based index of the open document's first page and
 * closes a range whenever a deleted or split page ends it, or when the pages run out.
 */
package com.drarotro.easycapture.core.workflow.interpretation.finder;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.PdfTools.PageText;
import com.drarotro.easycapture.core.business.document.builder.detector.OBDetectorManager;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.workflow.interpretation.DocumentInterpreter;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

public class SmartSplitter implements ISmartSplitter {
	private static final OBLogger logger = new OBLogger(SmartSplitter.class);

	private final HostContext hostContext;
	private final DocumentInterpreter interpreter;

	@Inject
	public SmartSplitter(@Assisted HostContext hostContext, DocumentInterpreter interpreter) {
		this.hostContext = hostContext;
		this.interpreter = interpreter;
	}

	/** A split page starts a new document; a deleted page belongs to none. */
	@Override
	public List<int[]> getNewDocumentsFromSplit(DocumentBean bean, OBDetectorManager detectorManager) {
		List<int[]> ranges = new ArrayList<>();
		if (bean == null || detectorManager == null)
			return ranges;
		List<PageText> pages;
		try {
			pages = interpreter.readPages(hostContext, bean.getFileId());
		} catch (Exception e) {
			logger.error(hostContext, "Can't read document " + bean.getIdString(), e);
			return ranges;
		}
		// -1 means no document is open; otherwise this is the 0-based first page of the open one.
		// Example with five pages where index 2 splits and index 3 is deleted: ranges [1,2],
		// [3,3], [5,5].
		int start = -1;
		for (int p = 0; p < pages.size(); p++) {
			String text = DocumentInterpreter.pageText(pages.get(p));
			if (detectorManager.isDeletedPage(text)) {
				if (start >= 0)
					ranges.add(new int[] { start + 1, p });
				start = -1;
				continue;
			}
			if (start >= 0 && detectorManager.isSplitPage(text)) {
				ranges.add(new int[] { start + 1, p });
				start = -1;
			}
			if (start < 0)
				start = p;
		}
		if (start >= 0)
			ranges.add(new int[] { start + 1, pages.size() });
		return ranges;
	}
}
