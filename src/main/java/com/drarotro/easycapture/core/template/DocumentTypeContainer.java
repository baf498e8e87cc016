package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.part.ThirdPartType;

import java.util.List;

/** An exported document type with its templates and third-party types. */
public record DocumentTypeContainer(DocumentType documentType, List<Template> templates, List<ThirdPartType> thirdPartTypes) {

	public DocumentTypeContainer {
		templates = templates != null ? templates : List.of();
		thirdPartTypes = thirdPartTypes != null ? thirdPartTypes : List.of();
	}
}
