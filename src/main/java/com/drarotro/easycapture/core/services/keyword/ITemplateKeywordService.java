/*
 * Contract for keyword lists stored per buyer and template pair: delete, replace and read.
 */
package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;

import java.util.List;

public interface ITemplateKeywordService {

	/**
	 * The implementation deletes under the template's parent id when that template exists.
	 */
	void deleteKeywordsFromParentID(String buyerID, String templateID);

	void updateBuyerKeyword(String buyerID, String templateID, List<ITemplateKeyword> keywords);

	List<ITemplateKeyword> getKeywordsByTemplateID(String buyerID, String templateID);
}
