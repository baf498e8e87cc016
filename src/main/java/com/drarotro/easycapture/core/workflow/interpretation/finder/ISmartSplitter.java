package com.drarotro.easycapture.core.workflow.interpretation.finder;

import com.drarotro.easycapture.core.business.document.builder.detector.OBDetectorManager;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.List;

/** Finds where a scanned bundle holds several documents. */
public interface ISmartSplitter {

	/** Page ranges [from, to] (1-based, inclusive) of the documents the detectors find; empty for a null bean. */
	List<int[]> getNewDocumentsFromSplit(DocumentBean bean, OBDetectorManager detectorManager);
}
