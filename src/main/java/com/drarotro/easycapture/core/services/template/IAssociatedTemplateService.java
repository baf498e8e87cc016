/*
 * Declares template-version lookup, sharing, and the session-tied create, edit and delete jobs. In
 * AssociatedTemplateService, lookups fall back from third party to buyer to generic, and the three
 * send methods run their work inside TemplateJobs.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;

/** The versions of the generic templates that buyers and third parties use. */
public interface IAssociatedTemplateService {

	/**
	 * In AssociatedTemplateService this returns null for a null parentID, and otherwise the most
	 * specific version found.
	 */
	Template loadTemplate(String parentID, Buyer buyer, ThirdPart thirdPart);

	Template loadIndexesByThirdPart(String thirdPartID, String parentID);

	boolean isShared(String templateID);

	List<Template> getSuggestedTemplate(String thirdPartName, String templateID, String parentID, OBUser user, int limit);

	/**
	 * Returns mainID, or null when the two templates cannot be merged.
	 */
	String shareTemplate(String mainID, String toMergeID);

	/**
	 * Returns the unchanged ID when nothing is detached.
	 */
	String unshareTemplate(String thirdPartID, String sharedTemplateID);

	void shareBuyerTemplates(String buyerSource, String buyerDestination, String parentID);

	void unShareBuyerTemplates(String buyerID, String parentID);

	void sendCreateTemplate(String buyerID, Template template, OBUser user, String sessionID) throws OBAlreadyProcessingException;

	void sendEditTemplate(String buyerID, Template template, OBUser user, String sessionID) throws OBAlreadyProcessingException;

	void sendDelete(String buyerID, List<String> templateIDs, boolean withThirdParts, OBUser user, String sessionID) throws OBAlreadyProcessingException;
}
