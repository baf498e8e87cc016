package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;

import java.util.List;

/** What the entry builder gathered for one document. */
public record AEBuilderParams(DocumentBean document, FlatDocumentIndexes indexes, Buyer buyer, ThirdPart thirdPart, List<TemplateAEPart> parts,
		GeneralAccountingConfiguration configuration) {
}
