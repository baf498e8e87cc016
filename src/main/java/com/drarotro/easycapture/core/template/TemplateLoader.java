/*
 * Implements the template contract over a TemplateDAO bound to one host context. Generic templates
 * are created, edited and deleted here while keeping one default per document type. Buyer and
 * third-party versions come from ensureVersion and change through zone settings, resets or batched
 * update messages. updateMessages collects messages per session in the shared TemplateJobs ledger
 * and, on the last call, applies them through the apply methods before a single save.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.common.utils.progression.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel.CONTEXT_VARIABLE;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.DYNAMIC_LINK_TYPE;
import com.drarotro.easycapture.core.business.document.builder.type.DisplayState;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageBundle;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageKey;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.template.TemplateDAO;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadata;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.MongoException;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.types.ObjectId;

public class TemplateLoader implements ITemplateLoader {

	private final HostContext hostContext;
	private final TemplateDAO templateDAO;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final ITemplateKeywordServiceFactory keywordServiceFactory;

	/**
	 * Guice assisted injection: the host context comes from the factory's create call, while the
	 * service factories are injected. The DAO is built from that host context.
	 */
	@Inject
	public TemplateLoader(@Assisted HostContext hostContext, IThirdPartServiceFactory thirdPartServiceFactory, ITemplateKeywordServiceFactory keywordServiceFactory) {
		this.hostContext = hostContext;
		this.templateDAO = new TemplateDAO(hostContext);
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.keywordServiceFactory = keywordServiceFactory;
	}

	/**
	 * Forces generic form: a fresh id, parentID set to that same id, generic level and no owners.
	 * The template becomes the default only when its type has no generic yet. The lookup runs
	 * before save, so the new template cannot find itself. Example: the first template of type T
	 * is the default, and a second one is not.
	 */
	@Override
	public void createIndexTemplate(Template template) {
		template.setId(new ObjectId());
		template.setParentID(template.getIdString());
		template.setLevel(Template.LEVEL.GENERIC);
		template.setOwners(null);
		template.setDefaultTemplate(loadDefaultIndexesGenericTemplateByType(template.getDocumentType()) == null);
		templateDAO.save(template);
	}

	/**
	 * Only an existing generic is updated; an unknown id is ignored. The stored parentID and
	 * default flag win over those sent, so an edit cannot change which template is the default.
	 */
	@Override
	public void editIndexTemplate(Template template) {
		Template stored = templateDAO.getGeneric(template.getIdString());
		if (stored != null) {
			template.setParentID(stored.getParentID());
			template.setLevel(Template.LEVEL.GENERIC);
			template.setOwners(null);
			template.setDefaultTemplate(stored.isDefaultTemplate());
			templateDAO.save(template);
		}
	}

	/**
	 * Deletes the generic and every record whose parentID is its id, which includes the versions
	 * derived from it. If the deleted template was the default, the first generic left for its
	 * type is flagged default and saved.
	 */
	@Override
	public void deleteIndexTemplate(String templateID) {
		Template stored = templateDAO.getGeneric(templateID);
		if (stored != null) {
			templateDAO.delete(templateID);
			templateDAO.deleteMany(Filters.eq("parentID", templateID));
			if (stored.isDefaultTemplate()) {
				Template next = loadDefaultIndexesGenericTemplateByType(stored.getDocumentType());
				if (next != null) {
					next.setDefaultTemplate(true);
					templateDAO.save(next);
				}
			}
		}
	}

	/**
	 * Returns the first generic of the type flagged default, else the first generic of the type in
	 * DAO order, else null. A null type gives null without a query.
	 */
	@Override
	public Template loadDefaultIndexesGenericTemplateByType(String documentTypeID) {
		if (documentTypeID == null) {
			return null;
		}
		List<Template> templates = templateDAO.atLevel(Template.LEVEL.GENERIC, Filters.eq("documentType", documentTypeID)).into(new ArrayList<>());
		return templates.stream().filter(Template::isDefaultTemplate).findFirst().orElse(templates.isEmpty() ? null : templates.get(0));
	}

	@Override
	public List<Template> getGenericTemplates() {
		return templateDAO.atLevel(Template.LEVEL.GENERIC).into(new ArrayList<>());
	}

	@Override
	public void resetBuyerTemplate(String buyerID, String parentID) throws DaoDatabaseException, OBIndexException {
		reset(Template.LEVEL.BUYER, buyerID, parentID);
	}

	@Override
	public void resetThirdPartTemplate(String thirdPartID, String parentID) throws DaoDatabaseException, OBIndexException {
		reset(Template.LEVEL.THIRDPART, thirdPartID, parentID);
	}

	/**
	 * The parent must exist, or OBIndexException is thrown; that exception passes through, because
	 * only MongoException is wrapped into DaoDatabaseException. The owner's version, if any, goes
	 * to templateDAO.removeOwner.
	 */
	private void reset(Template.LEVEL level, String ownerID, String parentID) throws DaoDatabaseException, OBIndexException {
		try {
			if (templateDAO.getById(parentID) == null) {
				throw new OBIndexException("Unknown template " + parentID);
			}
			Template version = templateDAO.getVersion(level, ownerID, parentID);
			if (version != null) {
				templateDAO.removeOwner(version, ownerID);
			}
		} catch (MongoException e) {
			throw new DaoDatabaseException("Reset of template " + parentID + " failed", e);
		}
	}

	/**
	 * A buyer-level owner is its own buyer. A third-party owner is looked up to find its buyer,
	 * and an unknown third party fails before the DAO is called.
	 */
	private Template ensureVersion(Template.LEVEL level, String ownerID, String parentID) throws OBIndexException {
		String buyerID = ownerID;
		if (level == Template.LEVEL.THIRDPART) {
			ThirdPart thirdPart = thirdPartServiceFactory.create(hostContext).getThirdPartById(ownerID);
			if (thirdPart == null) {
				throw new OBIndexException("Unknown third party " + ownerID);
			}
			buyerID = thirdPart.getBuyerID();
		}
		return templateDAO.ensureVersion(level, ownerID, buyerID, parentID);
	}

	@Override
	public void updateMessages(IndexUpdateMessageBundle bundle, OBUser user, String sessionID, boolean isLast, String updateType, String templateID,
			String ownerID) throws OBException {
		String key = String.valueOf(sessionID);
		ProgressionIndicator progression = TemplateJobs.progression(hostContext);
		// The first call of a session creates its batch and starts the progression with a total of
		// 0. Every call adds its messages and increments the progression. Example: calls with
		// isLast false, false, true apply all three calls' messages at the third.
		List<IndexUpdateMessage> pending = TemplateJobs.ledger(hostContext).computeIfAbsent(key, k -> {
			progression.start(sessionID, 0, "Template update");
			return new ArrayList<>();
		});
		if (bundle != null && bundle.getMessages() != null) {
			pending.addAll(bundle.getMessages());
		}
		progression.increment();
		if (!isLast) {
			return;
		}
		// The batch leaves the ledger before it is applied, so if applying fails its messages are
		// dropped and the next call opens a new batch.
		TemplateJobs.ledger(hostContext).remove(key);
		try {
			// The generic owner constant selects the generic level. Otherwise updateType is
			// upper-cased into a LEVEL, so "buyer" gives BUYER; a null or unknown value throws a
			// RuntimeException, which is handled below.
			Template.LEVEL level = Template.GENERIC_OWNER.equals(ownerID) ? Template.LEVEL.GENERIC : Template.LEVEL.valueOf(updateType.toUpperCase());
			Template stored = templateDAO.getById(templateID);
			// The stored template is edited directly only when it is already a non-generic version
			// at that level owned by ownerID. In every other case templateID is treated as the
			// parent, and ensureVersion supplies the template.
			Template template = stored != null && stored.getLevel() == level && level != Template.LEVEL.GENERIC && stored.getOwners().contains(ownerID) ? stored
					: ensureVersion(level, ownerID, templateID);
			for (IndexUpdateMessage message : pending) {
				apply(template, message, ownerID);
			}
			templateDAO.save(template);
			progression.finish("Template updated", false);
		} catch (OBException | RuntimeException e) {
			progression.finish("Template update failed: " + e.getMessage(), true);
			throw e;
		}
	}

	/**
	 * Handles changes aimed at the whole template and sends every other key to the per-index
	 * apply, where indexUpdateId must name an existing extractor. ADD_INDEX replaces an extractor
	 * with the same indexID. Keyword changes need an ITemplateKeyword[] value and are written
	 * through the keyword service for the owner and the parent template.
	 */
	private void apply(Template template, IndexUpdateMessage message, String ownerID) throws OBIndexException {
		Object value = message.value();
		switch (message.indexUpdateMessageKey()) {
			case ADD_INDEX -> put(template.getExtractors(), (DocIndexExtractor) value, DocIndexExtractor::getIndexID);
			case REMOVE_INDEX -> template.getExtractors().removeIf(e -> Objects.equals(e.getIndexID(), message.indexUpdateId()));
			case TEMPLATE_DELETE_RULE_CHANGE -> template.setDeleteRule((DetectorRule) value);
			case TEMPLATE_SPLIT_RULE_CHANGE -> template.setSplitRule((DetectorRule) value);
			case TEMPLATE_KEYWORD_CHANGE -> keywordServiceFactory.create(hostContext).updateBuyerKeyword(ownerID, template.getParentID(), Arrays.asList((ITemplateKeyword[]) value));
			case TEMPLATE_CUSTOMTYPE -> template.setCustomType((CustomType) value);
			// Copies content fields only; the id, parentID, level, owners, buyerID and default
			// flag of the edited template stay as they were.
			case TEMPLATE_OVERRIDE_ALL -> {
				Template source = (Template) value;
				template.setName(source.getName());
				template.setDocumentType(source.getDocumentType());
				template.setAccountingEnable(source.getAccountingEnable());
				template.setExtractors(source.getExtractors());
				template.setSplitRule(source.getSplitRule());
				template.setDeleteRule(source.getDeleteRule());
				template.setCustomType(source.getCustomType());
			}
			default -> {
				DocIndexExtractorImpl extractor = template.extractor(message.indexUpdateId());
				if (extractor == null) {
					throw new OBIndexException("Unknown index " + message.indexUpdateId());
				}
				apply(template, extractor, message.indexUpdateMessageKey(), value);
			}
		}
	}

	/**
	 * Each key expects a value of the type it is cast to. A key handled by neither switch throws
	 * OBIndexException.
	 */
	private static void apply(Template template, DocIndexExtractorImpl extractor, IndexUpdateMessageKey key, Object value) throws OBIndexException {
		switch (key) {
			case OVERRIDE_ALL -> template.getExtractors().set(template.getExtractors().indexOf(extractor), (DocIndexExtractor) value);
			case ADD_REGEX -> extractor.getRegexes().add((AOBRegex) value);
			// A regex is removed when it has the same class and the same regex string as the
			// value, which must be non-null.
			case REMOVE_REGEX -> extractor.getRegexes().removeIf(r -> r.getClass() == value.getClass() && Objects.equals(r.getRegex(), ((AOBRegex) value).getRegex()));
			case ADD_RULE -> put(extractor.getRules(), (ARuleIndex) value, ARuleIndex::getName);
			case REMOVE_RULE -> remove(extractor.getRules(), (ARuleIndex) value, ARuleIndex::getName);
			case CHANGE_DEFAULT_RULE -> extractor.setDefaultRule((ARuleIndex) value);
			case ADD_TRANSCOD -> put(extractor.getTranscods(), (TranscodTransport) value, TranscodTransport::getSource);
			case REMOVE_TRANSCOD -> remove(extractor.getTranscods(), (TranscodTransport) value, TranscodTransport::getSource);
			case EDIT_DETECTOR -> extractor.setDetector((Detector) value);
			case CHANGE_LIMIT_POSITION -> extractor.setLimitPosition((DocIndexExtractorImpl.LIMIT_POSITION) value);
			case CHANGE_OUTPUT_TYPE -> extractor.setOutputType((DocIndexType) value);
			case CHANGE_ARTICLE_DIRECTION -> extractor.setArticleDirection((ArticleDirection) value);
			case CHANGE_TRANSCOD_DYNAMIC_MEANING -> extractor.setTranscodDynamicMeaning((Meaning) value);
			case CHANGE_TRANSCOD_DYNAMIC_TYPE -> extractor.setTranscodDynamicType((DYNAMIC_LINK_TYPE) value);
			case CHANGE_DISPLAY_TYPE -> extractor.setDisplayState((DisplayState) value);
			case CHANGE_JS_ENGINE -> extractor.getScripts().forEach(s -> s.setJsEngine((OBJSEngine) value));
			// The consistency and external data scripts may be null; setEngine skips them in that
			// case.
			case CONSISTENCY_CHANGE_JS_ENGINE -> setEngine(extractor.getConsistencyScript(), (OBJSEngine) value);
			case CONSISTENCY_DATA_CHANGE_JS_ENGINE -> setEngine(extractor.getExternalDataScript(), (OBJSEngine) value);
			default -> throw new OBIndexException("Unsupported change " + key);
		}
	}

	/**
	 * Upsert by key: any element with an equal key is removed and the item is appended, so an
	 * updated rule or transcod moves to the end of its list. Two null keys count as equal.
	 */
	private static <T> void put(List<T> list, T item, Function<T, Object> key) {
		remove(list, item, key);
		list.add(item);
	}

	private static <T> void remove(List<T> list, T item, Function<T, Object> key) {
		list.removeIf(e -> Objects.equals(key.apply(e), key.apply(item)));
	}

	private static void setEngine(OBScriptedObj script, OBJSEngine engine) {
		if (script != null) {
			script.setJsEngine(engine);
		}
	}

	/**
	 * The user must have access to the buyer. A third-party ID, when given, selects the
	 * third-party version; otherwise the buyer version is used. The first zone naming an unknown
	 * index throws before save, so none of the call's zones are stored.
	 */
	@Override
	public void SetIndexZoneParamsForIndex(OBUser user, String parentID, ZoneIndexCustomization[] zones, String buyerID, String thirdPartID) throws OBException {
		if (!user.canAccessBuyer(buyerID)) {
			throw new OBException("No access to buyer " + buyerID);
		}
		Template template = thirdPartID != null ? ensureVersion(Template.LEVEL.THIRDPART, thirdPartID, parentID) : ensureVersion(Template.LEVEL.BUYER, buyerID, parentID);
		for (ZoneIndexCustomization zone : zones) {
			DocIndexExtractorImpl extractor = template.extractor(zone.getIndexID());
			if (extractor == null) {
				throw new OBIndexException("Unknown index " + zone.getIndexID());
			}
			extractor.setZone(zone);
		}
		templateDAO.save(template);
	}

	/**
	 * With a third-party ID only that version is cleared. Otherwise the buyer version is cleared,
	 * and, when indexID is null, the buyer's third-party versions of the same parent too. A null
	 * indexID clears every zone. A version is saved only if it had a zone, and the method returns
	 * whether any version was saved.
	 */
	@Override
	public boolean resetIndexZones(String parentID, String buyerID, String thirdPartID, String indexID) {
		List<Template> versions = new ArrayList<>();
		if (thirdPartID != null) {
			versions.add(templateDAO.getVersion(Template.LEVEL.THIRDPART, thirdPartID, parentID));
		} else {
			versions.add(templateDAO.getVersion(Template.LEVEL.BUYER, buyerID, parentID));
			if (indexID == null) {
				templateDAO.atLevel(Template.LEVEL.THIRDPART, Filters.eq("buyerID", buyerID), Filters.eq("parentID", parentID)).into(versions);
			}
		}
		boolean changed = false;
		for (Template version : versions) {
			List<DocIndexExtractorImpl> zoned = version == null ? List.of() : version.getExtractors().stream().map(e -> (DocIndexExtractorImpl) e)
					.filter(e -> e.getZone() != null && (indexID == null || indexID.equals(e.getIndexID()))).collect(Collectors.toList());
			zoned.forEach(e -> e.setZone(null));
			if (!zoned.isEmpty()) {
				templateDAO.save(version);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The four fixed names come first, followed by the index IDs of all generic templates.
	 * distinct keeps the first occurrence, so an index shared by several templates, or named like
	 * a fixed variable, appears once.
	 */
	@Override
	public List<ExportVariableModel> getCommonVariablesToExport() {
		Stream<String> indexes = getGenericTemplates().stream().flatMap(t -> t.getExtractors().stream()).map(DocIndexExtractor::getIndexID).filter(Objects::nonNull);
		return variables(CONTEXT_VARIABLE.DOCUMENT, Stream.concat(Stream.of("DOCUMENT_NAME", "DOCUMENT_TYPE", "BUYER_NAME", "THIRDPART_NAME"), indexes));
	}

	@Override
	public List<ExportVariableModel> getAccountingEnvironmentVariables() {
		return variables(CONTEXT_VARIABLE.ENVIRONMENT, Stream.of("EXPORT_DATE_VARIABLE", "LEDGER_CODE", "LEDGER_NAME", "FINANCIAL_PERIOD"));
	}

	private static List<ExportVariableModel> variables(CONTEXT_VARIABLE context, Stream<String> keys) {
		return keys.distinct().map(k -> new ExportVariableModel(k, k, k, context)).collect(Collectors.toList());
	}

	/**
	 * Uses the default generic of the type, or creates and saves one named after the type. Each
	 * metadata maps to the index named by its label, or by its id when the label is null. A
	 * missing index gets a new extractor, and the binding is recorded in every case. Example:
	 * metadata m1 with label Total binds m1 to Total.
	 */
	@Override
	public DMSTypeBind addExtractorsFromDMSType(DMSType dmsType, DocumentType documentType) {
		Template template = loadDefaultIndexesGenericTemplateByType(documentType.getIdString());
		if (template == null) {
			template = new Template();
			template.setName(documentType.getName());
			template.setDocumentType(documentType.getIdString());
			createIndexTemplate(template);
		}
		DMSTypeBind bind = new DMSTypeBind(dmsType);
		for (DMSMetadata metadata : dmsType.getMetadatas()) {
			String indexID = metadata.getLabel() != null ? metadata.getLabel() : metadata.getId();
			if (template.extractor(indexID) == null) {
				DocIndexExtractorImpl extractor = new DocIndexExtractorImpl();
				extractor.setIndexID(indexID);
				extractor.setLabel(metadata.getLabel());
				extractor.setOutputType(outputType(metadata.getDataType()));
				template.getExtractors().add(extractor);
			}
			bind.bind(metadata.getId(), indexID);
		}
		templateDAO.save(template);
		return bind;
	}

	/**
	 * Checks run in order on the upper-cased name: DATE, then BOOL, then INT/NUM/LONG, then
	 * DOUBLE/DECIMAL/FLOAT/AMOUNT, else STRING. Examples: datetime gives DATE, integer gives
	 * NUMBER, and decimal gives AMOUNT. A null type is read as "NULL" and gives STRING.
	 */
	private static DocIndexType outputType(String dataType) {
		String type = String.valueOf(dataType).toUpperCase();
		return type.contains("DATE") ? DocIndexType.DATE : type.contains("BOOL") ? DocIndexType.BOOLEAN : type.matches(".*(INT|NUM|LONG).*") ? DocIndexType.NUMBER
				: type.matches(".*(DOUBLE|DECIMAL|FLOAT|AMOUNT).*") ? DocIndexType.AMOUNT : DocIndexType.STRING;
	}

	/**
	 * ALL_SESSIONS resets the progression and clears every running-job claim. Any other session is
	 * reset only if it owns the current progression, and then only its own claim is released.
	 * Returns false when nothing was reset.
	 */
	@Override
	public boolean forceProgressionToResetFromSession(String sessionID) {
		ProgressionIndicator progression = TemplateJobs.progression(hostContext);
		boolean all = ProgressionIndicator.ALL_SESSIONS.equals(sessionID);
		if (!all && !Objects.equals(sessionID, progression.getSessionID())) {
			return false;
		}
		progression.resetFromSession(sessionID);
		if (all) {
			TemplateJobs.running(hostContext).clear();
		} else {
			TemplateJobs.running(hostContext).remove(sessionID);
		}
		return true;
	}

	/**
	 * Drops the pending batches of every session, so each session's next updateMessages call opens
	 * a new batch and restarts the progression.
	 */
	@Override
	public void forceResetIndexUpdateLedger() {
		TemplateJobs.ledger(hostContext).clear();
	}
}
