package com.drarotro.easycapture.core.accounting.template.export;

/** A variable that export templates and labels bind as {{idToBind}}. */
public record ExportVariableModel(String id, String label, String idToBind, CONTEXT_VARIABLE context) {

	public enum CONTEXT_VARIABLE {
		ENTRY, BUNDLE, ACCOUNT, ANALYTICALBREAKDOWN, DOCUMENT, ENVIRONMENT
	}

	public String getIdToBind() { return idToBind; }
}
