/*
 * Contract for a buyer's third parties. It covers counting and paged search by text, search mode,
 * type and sort field, and lookup by id or by name and part type. It also covers saving, replacing
 * template account entries, removal that may be permanent and returns the third party with a flag,
 * and resets of customized index zones.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.model.Autocomplete.SearchMode;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;

import org.apache.commons.lang3.tuple.Pair;

import java.net.UnknownHostException;
import java.util.List;

public interface IThirdPartService {

	long countThirdParts(String buyerID, String text, SearchMode searchMode, String type);

	Iterable<ThirdPart> getThirdParts(String buyerID, String text, int nbMax, SearchMode searchMode, String type, int page, String sortField);

	ThirdPart getThirdPartById(String id);

	ThirdPart getThirdPartsFiltered(String buyerID, String name, String partType);

	/**
	 * TemplateAEBuilderService calls this with the buyer and user to create a missing third party,
	 * then calls saveThirdPart to store its learnt template.
	 */
	void addUpdateThirdPart(ThirdPart thirdPart, Buyer buyer, OBUser user);

	void saveThirdPart(ThirdPart thirdPart);

	ThirdPart changeTemplateAccountEntry(String thirdPartID, List<TemplateAccountEntry> entries);

	Pair<ThirdPart, Boolean> removeThirdPart(HostContext hostContext, String thirdPartID, boolean permanently) throws UnknownHostException;

	void updateDiscountRateGeneration(List<String> buyerIDs, boolean apply);

	boolean resetCustomizedIndexZone(String templateID, OBUser user, String buyerID);

	boolean resetOneCustomizedIndexZone(OBUser user, String parentTemplateID, String indexID, String buyerID, String thirdPartID);
}
