package com.drarotro.easycapture.core.services.input.dms;

import java.util.Map;
import java.util.concurrent.CompletionStage;

// The DMS inputs of a host: DMS folders whose documents are pulled into capture.
public interface IDMSAbsorptionService {

	// Per DMS config with an input for that buyer (any when null), the number of documents waiting in its input folder
	CompletionStage<Map<String, Integer>> getNBDocumentsToAbsorb(String idBuyer);

	// Pulls the documents of the input folder into capture and removes them from the DMS; returns how many
	int absorb(String dmsConfigID);
}
