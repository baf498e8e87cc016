package com.drarotro.easycapture.core.services.input.manual;

import com.drarotro.easycapture.core.input.InputWay;

import java.io.File;
import java.io.IOException;

/** Takes an uploaded file into the capture. */
public interface IDirectUploadAbsorptionService {

	/** The file is deleted. */
	void processFile(File file, InputWay inputWay, String originalFileName, boolean highPriority) throws IOException;
}
