package com.drarotro.easycapture.core.facade.types;

import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.template.DocumentType;

import java.util.List;

/** All the host's types and its default document type. */
public record OBTypesFacade(List<DocumentType> documentTypes, List<ThirdPartType> thirdPartTypes, List<LedgerType> ledgerTypes, String defaultDocumentType) {
}
