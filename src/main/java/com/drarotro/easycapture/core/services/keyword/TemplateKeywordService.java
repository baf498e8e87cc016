/*
 * Stores keyword lists in one TemplateKeywords record per buyer and template pair. Reading,
 * replacing and deleting all look the record up with the same two-field filter.
 */
package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.template.TemplateDAO;
import com.drarotro.easycapture.core.dao.template.TemplateKeywordsDAO;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateKeywords;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;

public class TemplateKeywordService implements ITemplateKeywordService {

	private final TemplateKeywordsDAO dao;
	private final TemplateDAO templateDAO;

	@Inject
	public TemplateKeywordService(@Assisted HostContext hostContext) {
		this.dao = new TemplateKeywordsDAO(hostContext);
		this.templateDAO = new TemplateDAO(hostContext);
	}

	/**
	 * Exact match on both ids; under MongoDB eq rules, a null buyerID matches records whose
	 * buyerID is null or missing.
	 */
	private static Bson filter(String buyerID, String templateID) {
		return Filters.and(Filters.eq("buyerID", buyerID), Filters.eq("templateID", templateID));
	}

	@Override
	public void deleteKeywordsFromParentID(String buyerID, String templateID) {
		Template template = templateDAO.getById(templateID);
		// Deletes under the template's parent id when the template is found, else under the id
		// given. For a child C of parent P, the keywords stored under P are removed.
		dao.deleteMany(filter(buyerID, template != null ? template.getParentID() : templateID));
	}

	@Override
	public void updateBuyerKeyword(String buyerID, String templateID, List<ITemplateKeyword> keywords) {
		// The existing record is updated in place; otherwise a new one is created for the pair.
		TemplateKeywords stored = dao.findOne(filter(buyerID, templateID));
		if (stored == null) {
			stored = new TemplateKeywords();
			stored.setBuyerID(buyerID);
			stored.setTemplateID(templateID);
		}
		// Copied so later changes to the caller's list do not reach the stored record; a null list
		// throws NullPointerException.
		stored.setKeywords(new ArrayList<>(keywords));
		dao.save(stored);
	}

	@Override
	public List<ITemplateKeyword> getKeywordsByTemplateID(String buyerID, String templateID) {
		TemplateKeywords stored = dao.findOne(filter(buyerID, templateID));
		// A missing record gives a new empty list, never null.
		return stored == null ? new ArrayList<>() : stored.getKeywords();
	}
}
