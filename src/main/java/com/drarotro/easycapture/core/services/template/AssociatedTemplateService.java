/*
 * Manages versions of generic templates. Each buyer or third-party version stores a level, the
 * parentID of the template it derives from, and an owners list naming the buyers or third parties
 * that use it. Reads fall back from the third party's version to the buyer's version and then to
 * the generic one. Sharing merges owner lists into one stored template, and unsharing detaches an
 * owner through TemplateDAO.detach. Creation, edition and deletion run inside TemplateJobs tied to
 * a session ID, and each ends with a translated log entry sent through the log service.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.template.TemplateDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateJobs;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class AssociatedTemplateService implements IAssociatedTemplateService {

	private final HostContext hostContext;
	private final TemplateDAO templateDAO;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final ILogServiceFactory logServiceFactory;
	private final IMessagesI18nFactory messagesI18nFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;

	@Inject
	public AssociatedTemplateService(@Assisted HostContext hostContext, IThirdPartServiceFactory thirdPartServiceFactory, ILogServiceFactory logServiceFactory,
			IMessagesI18nFactory messagesI18nFactory, ITemplateLoaderFactory templateLoaderFactory) {
		this.hostContext = hostContext;
		this.templateDAO = new TemplateDAO(hostContext);
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.logServiceFactory = logServiceFactory;
		this.messagesI18nFactory = messagesI18nFactory;
		this.templateLoaderFactory = templateLoaderFactory;
	}

	@Override
	public Template loadTemplate(String parentID, Buyer buyer, ThirdPart thirdPart) {
		// Without a parent there is nothing to resolve, so not even the generic fallback is tried.
		if (parentID == null) {
			return null;
		}
		// The third-party version is looked up only for a third party that has an id. When no
		// buyer is given, the third party's buyer is used next, so a third party alone still
		// reaches its buyer's version and then the generic one.
		Template template = thirdPart != null && thirdPart.getId() != null ? templateDAO.getVersion(Template.LEVEL.THIRDPART, thirdPart.getIdString(), parentID) : null;
		String buyerID = buyer != null ? buyer.getIdString() : thirdPart != null ? thirdPart.getBuyerID() : null;
		if (template == null && buyerID != null) {
			template = templateDAO.getVersion(Template.LEVEL.BUYER, buyerID, parentID);
		}
		return template != null ? template : templateDAO.getGeneric(parentID);
	}

	@Override
	public Template loadIndexesByThirdPart(String thirdPartID, String parentID) {
		ThirdPart thirdPart = thirdPartServiceFactory.create(hostContext).getThirdPartById(thirdPartID);
		// An unknown third party yields null; otherwise the buyer version is reached through the
		// third party's buyer ID.
		return thirdPart == null ? null : loadTemplate(parentID, null, thirdPart);
	}

	@Override
	public boolean isShared(String templateID) {
		Template template = templateDAO.getById(templateID);
		// A template counts as shared when it has more than one owner; a missing template is not
		// shared.
		return template != null && template.getOwners().size() > 1;
	}

	@Override
	public List<Template> getSuggestedTemplate(String thirdPartName, String templateID, String parentID, OBUser user, int limit) {
		IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);
		// Candidates are the third-party versions of the same parent, excluding templateID itself,
		// whose buyer the user can access and that have at least one owner third party with a name
		// alike to thirdPartName. Each owner costs one third-party lookup, and a limit of zero or
		// less means no limit.
		return templateDAO.atLevel(Template.LEVEL.THIRDPART, Filters.eq("parentID", parentID)).into(new ArrayList<>()).stream()
				.filter(t -> !t.getIdString().equals(templateID) && user.canAccessBuyer(t.getBuyerID())
						&& t.getOwners().stream().map(thirdPartService::getThirdPartById).anyMatch(p -> p != null && alike(p.getName(), thirdPartName)))
				.limit(limit > 0 ? limit : Long.MAX_VALUE).collect(Collectors.toList());
	}

	/** Same letters and digits once lower-cased, one holding the other, or the same first four. */
	private static boolean alike(String name, String other) {
		if (name == null || other == null) {
			return false;
		}
		String a = name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
		String b = other.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
		// Both names keep only their letters and digits. "ACME S.A." against "acme" gives
		// "acmesa", which contains "acme"; "Dupont Ltd" against "Dupontel" share the first four,
		// "dupo". A name that strips to empty never matches.
		return !a.isEmpty() && !b.isEmpty() && (a.contains(b) || b.contains(a) || a.length() >= 4 && a.regionMatches(0, b, 0, 4));
	}

	@Override
	public String shareTemplate(String mainID, String toMergeID) {
		Template main = templateDAO.getById(mainID);
		Template toMerge = templateDAO.getById(toMergeID);
		// Only two versions of the same parent at the same non-generic level can be merged; in any
		// other case null is returned and nothing is written.
		if (main == null || toMerge == null || main.getLevel() == Template.LEVEL.GENERIC || main.getLevel() != toMerge.getLevel()
				|| !Objects.equals(main.getParentID(), toMerge.getParentID())) {
			return null;
		}
		// The merged template's owners are appended to main without duplicates, and main is saved
		// before the merged template is deleted.
		toMerge.getOwners().stream().filter(o -> !main.getOwners().contains(o)).forEach(main.getOwners()::add);
		templateDAO.save(main);
		templateDAO.delete(toMergeID);
		return mainID;
	}

	@Override
	public String unshareTemplate(String thirdPartID, String sharedTemplateID) {
		Template shared = templateDAO.getById(sharedTemplateID);
		// Nothing changes, and the same ID is returned, when the template is missing, has a single
		// owner, or is not owned by this third party.
		if (shared == null || shared.getOwners().size() < 2 || !shared.getOwners().contains(thirdPartID)) {
			return sharedTemplateID;
		}
		ThirdPart thirdPart = thirdPartServiceFactory.create(hostContext).getThirdPartById(thirdPartID);
		// The detached version gets the third party's buyer, or the shared template's buyer when
		// the third party cannot be found; the detached version's ID is returned.
		return templateDAO.detach(shared, thirdPartID, thirdPart != null ? thirdPart.getBuyerID() : shared.getBuyerID()).getIdString();
	}

	@Override
	public void shareBuyerTemplates(String buyerSource, String buyerDestination, String parentID) {
		Template source;
		try {
			// Makes sure the source buyer has its own version of the parent; an index error raised
			// here is rethrown as IllegalArgumentException.
			source = templateDAO.ensureVersion(Template.LEVEL.BUYER, buyerSource, buyerSource, parentID);
		} catch (OBIndexException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		Template former = templateDAO.getVersion(Template.LEVEL.BUYER, buyerDestination, parentID);
		// The destination leaves its previous version of this parent, unless that version is the
		// source's version itself.
		if (former != null && !former.getId().equals(source.getId())) {
			templateDAO.removeOwner(former, buyerDestination);
		}
		// The save happens only when the destination is not yet an owner, so repeating the call
		// writes nothing.
		if (!source.getOwners().contains(buyerDestination)) {
			source.getOwners().add(buyerDestination);
			templateDAO.save(source);
		}
	}

	@Override
	public void unShareBuyerTemplates(String buyerID, String parentID) {
		Template shared = templateDAO.getVersion(Template.LEVEL.BUYER, buyerID, parentID);
		// A buyer alone on its version keeps it; only a shared version is detached.
		if (shared != null && shared.getOwners().size() > 1) {
			templateDAO.detach(shared, buyerID, buyerID);
		}
	}

	@Override
	public void sendCreateTemplate(String buyerID, Template template, OBUser user, String sessionID) throws OBAlreadyProcessingException {
		// For the generic owner nothing is stored here; the job only logs the creation.
		if (Template.GENERIC_OWNER.equals(buyerID)) {
			TemplateJobs.start(hostContext, sessionID, "Template creation", () -> log("log.message.template.add", Log.ACTION.ADD, template.getIdString(), user));
			return;
		}
		// The parent is the template's own parent if it has one, otherwise its current ID,
		// otherwise the default generic template for its document type.
		String parentID = template.getParentID() != null ? template.getParentID() : template.getIdString();
		if (parentID == null) {
			Template generic = templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(template.getDocumentType());
			parentID = generic != null ? generic.getIdString() : null;
		}
		// These fields are set before the job starts, so the caller's template object is already
		// changed even when starting the job throws.
		template.setId(new ObjectId());
		// When no parent was found, the newly assigned ID is used, which makes the template its
		// own root.
		template.setParentID(parentID != null ? parentID : template.getIdString());
		template.setLevel(Template.LEVEL.BUYER);
		template.setOwners(new ArrayList<>(List.of(buyerID)));
		template.setBuyerID(buyerID);
		template.setDefaultTemplate(false);
		TemplateJobs.start(hostContext, sessionID, "Template creation", () -> {
			// Inside the job, the buyer first leaves its previous version of the same parent, so
			// the saved template replaces that version for this buyer.
			Template former = templateDAO.getVersion(Template.LEVEL.BUYER, buyerID, template.getParentID());
			if (former != null) {
				templateDAO.removeOwner(former, buyerID);
			}
			templateDAO.save(template);
			log("log.message.template.add", Log.ACTION.ADD, template.getIdString(), user);
		});
	}

	@Override
	public void sendEditTemplate(String buyerID, Template template, OBUser user, String sessionID) throws OBAlreadyProcessingException {
		TemplateJobs.start(hostContext, sessionID, "Template edition", () -> {
			// Edits by the generic owner are not saved here; only the log entry is written.
			if (!Template.GENERIC_OWNER.equals(buyerID)) {
				Template stored = templateDAO.getById(template.getId());
				if (stored != null && stored.getLevel() == Template.LEVEL.GENERIC) {
					// an edition of the generic template becomes (or replaces) the buyer's version
					Template version = templateDAO.getVersion(Template.LEVEL.BUYER, buyerID, stored.getIdString());
					// The buyer's existing version ID is reused so that the save targets that
					// version, or a new ID is taken for a first version. stored is changed only in
					// memory, to supply the fields copied below.
					template.setId(version != null ? version.getId() : new ObjectId());
					stored.setLevel(Template.LEVEL.BUYER);
					stored.setOwners(version != null ? version.getOwners() : new ArrayList<>(List.of(buyerID)));
					stored.setBuyerID(buyerID);
				} else if (stored == null || !stored.getOwners().contains(buyerID)) {
					// A non-generic template must exist and list the buyer among its owners; this
					// exception is thrown inside the job.
					throw new IllegalArgumentException("Template " + template.getIdString() + " is not a template of buyer " + buyerID);
				}
				// Parent, level, owners and buyer always come from the stored record, so an edit
				// cannot move a template between buyers or levels; every other field comes from
				// the caller's object.
				template.setParentID(stored.getParentID());
				template.setLevel(stored.getLevel());
				template.setOwners(stored.getOwners());
				template.setBuyerID(stored.getBuyerID());
				template.setDefaultTemplate(false);
				templateDAO.save(template);
			}
			log("log.message.template.edit", Log.ACTION.UPDATE, template.getIdString(), user);
		});
	}

	@Override
	public void sendDelete(String buyerID, List<String> templateIDs, boolean withThirdParts, OBUser user, String sessionID) throws OBAlreadyProcessingException {
		TemplateJobs.start(hostContext, sessionID, "Template deletion", () -> {
			for (String templateID : templateIDs) {
				if (!Template.GENERIC_OWNER.equals(buyerID)) {
					Template template = templateDAO.getById(templateID);
					// A generic template ID stands for the buyer's own version of that generic
					// template.
					if (template != null && template.getLevel() == Template.LEVEL.GENERIC) {
						template = templateDAO.getVersion(Template.LEVEL.BUYER, buyerID, templateID);
					}
					if (template == null || !template.getOwners().contains(buyerID)) {
						// Templates the buyer does not own are skipped, and no log entry is
						// written for them.
						continue;
					}
					templateDAO.removeOwner(template, buyerID);
					// Root means the ID equals the parentID. The root's own parentID matches the
					// filter, so the root is deleted together with every version derived from it.
					if (template.getOwners().isEmpty() && template.getIdString().equals(template.getParentID())) {
						// the buyer's own template is gone: so are its third parties' versions
						templateDAO.deleteMany(Filters.eq("parentID", template.getParentID()));
					} else if (withThirdParts) {
						// Otherwise, only when asked, this buyer's third-party versions of the
						// same parent are deleted.
						templateDAO.deleteMany(Filters.and(Filters.eq("level", Template.LEVEL.THIRDPART.name()), Filters.eq("buyerID", buyerID), Filters.eq("parentID", template.getParentID())));
					}
				}
				// For the generic owner, deletion only logs one entry per ID.
				log("log.message.template.delete", Log.ACTION.DELETE, templateID, user);
			}
		});
	}

	private void log(String key, Log.ACTION action, String templateID, OBUser user) {
		// The message is the translation of the key, and the login is null when no user is given.
		logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage(key), action, Log.TOPIC.TEMPLATES,
				templateID, user != null ? user.getLogin() : null));
	}
}
