/*
 * Reads and maintains the third parties of a host through a DAO that the constructor builds for
 * the assisted host context. Counting and paged search use one shared filter: the buyer, not
 * soft-deleted, an optional case-insensitive name match and an optional part type, so a count
 * always agrees with its pages. Writes either save directly or, in addUpdateThirdPart, also leave
 * an audit entry. Removal is a soft delete unless a permanent one is asked for. Index zone resets
 * go to a template loader built for the same host.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.model.Autocomplete.SearchMode;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.AuditLog;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ThirdPartService implements IThirdPartService {

	/** "_" stands for no value. */
	private static boolean given(String value) {
		return value != null && !value.isEmpty() && !"_".equals(value);
	}

	private final HostContext hostContext;
	private final ThirdPartDAO thirdPartDAO;
	private final AuditLog auditLog;
	private final ITemplateLoaderFactory templateLoaderFactory;

	@Inject
	public ThirdPartService(@Assisted HostContext hostContext, ThirdPartDAOFactory thirdPartDAOFactory, AuditLog auditLog,
			ITemplateLoaderFactory templateLoaderFactory) {
		this.hostContext = hostContext;
		this.thirdPartDAO = thirdPartDAOFactory.create(hostContext);
		this.auditLog = auditLog;
		this.templateLoaderFactory = templateLoaderFactory;
	}

	/**
	 * Builds the shared search filter. The text is quoted, so regex characters in it match
	 * literally, and a null mode counts as START_WITH. Example: text "a.b" with CONTAINS matches
	 * "XA.Bz" but not "axb".
	 */
	private static Bson filter(String buyerID, String text, SearchMode searchMode, String type) {
		List<Bson> filters = new ArrayList<>();
		filters.add(Filters.eq("buyerID", buyerID));
		// ne also matches documents that have no deleted field, so parts that were never flagged
		// stay visible.
		filters.add(Filters.ne("deleted", true));
		if (given(text)) {
			String quoted = Pattern.quote(text);
			String regex = switch (searchMode == null ? SearchMode.START_WITH : searchMode) {
				case START_WITH -> "^" + quoted;
				case CONTAINS -> quoted;
				case EXACT -> "^" + quoted + "$";
			};
			filters.add(Filters.regex("name", Pattern.compile(regex, Pattern.CASE_INSENSITIVE)));
		}
		if (given(type)) {
			filters.add(Filters.eq("partType", type));
		}
		return Filters.and(filters);
	}

	@Override
	public long countThirdParts(String buyerID, String text, SearchMode searchMode, String type) {
		// Uses the same filter as getThirdParts, so this is the total over all pages.
		return thirdPartDAO.count(filter(buyerID, text, searchMode, type));
	}

	@Override
	public Iterable<ThirdPart> getThirdParts(String buyerID, String text, int nbMax, SearchMode searchMode, String type, int page, String sortField) {
		String sort = given(sortField) ? sortField : "name";
		// Pages are zero-based: nbMax 20 and page 2 skip 40 entries. A non-positive nbMax or page
		// skips nothing, and nbMax is passed on as the limit unchanged.
		int skip = nbMax > 0 && page > 0 ? page * nbMax : 0;
		return thirdPartDAO.find(filter(buyerID, text, searchMode, type), Sorts.ascending(sort), skip, nbMax);
	}

	@Override
	public ThirdPart getThirdPartById(String id) {
		return thirdPartDAO.getById(id);
	}

	@Override
	public ThirdPart getThirdPartsFiltered(String buyerID, String name, String partType) {
		// Exact, case-sensitive name match, unlike the regex of the search filter; soft-deleted
		// parts are excluded.
		return thirdPartDAO.findOne(Filters.and(Filters.eq("buyerID", buyerID), Filters.eq("name", name), Filters.eq("partType", partType),
				Filters.ne("deleted", true)));
	}

	@Override
	public void addUpdateThirdPart(ThirdPart thirdPart, Buyer buyer, OBUser user) {
		// A given buyer overrides any buyer id already on the part.
		if (buyer != null) {
			thirdPart.setBuyerID(buyer.getIdString());
		}
		// Read before the save, so the add-or-edit choice reflects the part as the caller passed
		// it in.
		boolean added = thirdPart.getId() == null;
		thirdPartDAO.save(thirdPart);
		auditLog.log(hostContext, added ? "log.message.thirdPart.add" : "log.message.thirdPart.edit", thirdPart.getName(), added ? Log.ACTION.ADD : Log.ACTION.UPDATE,
				Log.TOPIC.THIRDPART, thirdPart.getIdString(), user);
	}

	@Override
	public void saveThirdPart(ThirdPart thirdPart) {
		// Saves without an audit entry, unlike addUpdateThirdPart.
		thirdPartDAO.save(thirdPart);
	}

	@Override
	public ThirdPart changeTemplateAccountEntry(String thirdPartID, List<TemplateAccountEntry> entries) {
		ThirdPart thirdPart = thirdPartDAO.getById(thirdPartID);
		if (thirdPart != null) {
			// A null list clears the entries. The list is copied, so later changes to the caller's
			// list do not reach the part.
			thirdPart.setTemplateAccountEntry(new ArrayList<>(entries != null ? entries : List.of()));
			thirdPartDAO.save(thirdPart);
		}
		// Null for an unknown id, and nothing is saved then.
		return thirdPart;
	}

	@Override
	public Pair<ThirdPart, Boolean> removeThirdPart(HostContext context, String thirdPartID, boolean permanently) {
		ThirdPart thirdPart = thirdPartDAO.getById(thirdPartID);
		if (thirdPart == null) {
			// The Boolean tells whether a removal happened: false for an unknown id, the DAO's
			// answer for a permanent delete, and true for a soft delete.
			return Pair.of(null, false);
		}
		if (permanently) {
			return Pair.of(thirdPart, thirdPartDAO.delete(thirdPartID));
		}
		// Soft delete: the flag hides the part from every filter here that excludes deleted parts.
		thirdPart.setDeleted(true);
		thirdPartDAO.save(thirdPart);
		return Pair.of(thirdPart, true);
	}

	@Override
	public void updateDiscountRateGeneration(List<String> buyerIDs, boolean apply) {
		// Takes the parts of all listed buyers, soft-deleted ones included, and saves only those
		// that have template entries.
		for (ThirdPart thirdPart : thirdPartDAO.find(Filters.in("buyerID", buyerIDs))) {
			if (thirdPart.getTemplateAccountEntry() != null) {
				thirdPart.getTemplateAccountEntry().forEach(t -> t.setDiscountRateGeneration(apply));
				thirdPartDAO.save(thirdPart);
			}
		}
	}

	@Override
	public boolean resetCustomizedIndexZone(String templateID, OBUser user, String buyerID) {
		// A null third party and a null index ask the loader to reset the template's zones for the
		// buyer as a whole.
		return templateLoaderFactory.create(hostContext).resetIndexZones(templateID, buyerID, null, null);
	}

	@Override
	public boolean resetOneCustomizedIndexZone(OBUser user, String parentTemplateID, String indexID, String buyerID, String thirdPartID) {
		// Narrows the reset to one index of one third party under the parent template.
		return templateLoaderFactory.create(hostContext).resetIndexZones(parentTemplateID, buyerID, thirdPartID, indexID);
	}
}
