/*
 * Manages edit locks on documents and validates documents in one click. isLocked, lockForUser and
 * unlockForUser load a document without its rpages, change the lock fields through setEditor and
 * save it back the same way. validateOneClicDocuments runs validateOneClic on each document. That
 * method checks licences, state, buyer and lock, resolves the template and checks the indexes and
 * the licence count. It then picks the success state and output trigger, starts the output and
 * blocks until it ends.
 */
package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.MultipleIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.SimpleIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class InvoiceWorkflowFacade implements IInvoiceWorkflowFacade {

	/**
	 * Session id written in userEditingID when the system itself holds a document; isLocked gives
	 * it its own rule.
	 */
	private static final String SYSTEM_USER = "SYSTEM_CAPTURE_SERVER";

	private final HostContext hostContext;
	private final DocumentBeanDao documentBeanDao;
	private final AccountEntryDAOFactory accountEntryDAOFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
	private final ILicenceServiceFactory licenceServiceFactory;
	private final IDocumentOutputServiceFactory documentOutputServiceFactory;
	private final IManageOutputServiceFactory manageOutputServiceFactory;

	@Inject
	public InvoiceWorkflowFacade(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory, AccountEntryDAOFactory accountEntryDAOFactory,
								 ITemplateLoaderFactory templateLoaderFactory, IAssociatedTemplateServiceFactory associatedTemplateServiceFactory,
								 ILicenceServiceFactory licenceServiceFactory, IDocumentOutputServiceFactory documentOutputServiceFactory,
								 IManageOutputServiceFactory manageOutputServiceFactory) {
		this.hostContext = hostContext;
		// The document DAO is bound to the host once; the other factories are called per use with
		// the same host.
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.accountEntryDAOFactory = accountEntryDAOFactory;
		this.templateLoaderFactory = templateLoaderFactory;
		this.associatedTemplateServiceFactory = associatedTemplateServiceFactory;
		this.licenceServiceFactory = licenceServiceFactory;
		this.documentOutputServiceFactory = documentOutputServiceFactory;
		this.manageOutputServiceFactory = manageOutputServiceFactory;
	}

	@Override
	public boolean isLocked(String id, OBUser user, boolean forceReinterpret) {
		DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);
		if (bean == null || !bean.isLocked()) {
			return false;
		}
		// A system lock blocks only a normal call: with forceReinterpret true it reads as
		// unlocked.
		if (SYSTEM_USER.equals(bean.getUserEditingID())) {
			return !forceReinterpret;
		}
		// User locks compare hex user ids, not sessions, so the holder's other sessions pass and a
		// null user is always refused.
		return user == null || !Objects.equals(user.getIdString(), bean.getUserEditingIDUser());
	}

	@Override
	public DocumentBean lockForUser(String id, OBUser user, String sessionID, boolean forceReinterpret) {
		DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);
		if (bean != null) {
			// No holder check here, so any existing lock is replaced; a missing document returns
			// null with nothing saved.
			setEditor(bean, user, sessionID);
			documentBeanDao.saveWithoutRpage(bean);
		}
		return bean;
	}

	/** Locks the document for that user and session; a null user unlocks it. */
	public static void setEditor(DocumentBean bean, OBUser user, String sessionID) {
		bean.setLocked(user != null);
		bean.setUserEditingID(sessionID);
		bean.setUserEditingIDUser(user != null ? user.getIdString() : null);
		bean.setUserEditingName(user != null ? user.getLogin() : null);
	}

	@Override
	public DocumentBean unlockForUser(String id, String sessionID, boolean force, OBUser user) {
		DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);
		// E.g. locked by session "s1", a call from "s2" without force changes nothing and returns
		// the still-locked document.
		if (bean != null && bean.isLocked() && (force || Objects.equals(sessionID, bean.getUserEditingID()))) {
			setEditor(bean, null, null);
			documentBeanDao.saveWithoutRpage(bean);
		}
		return bean;
	}

	@Override
	public List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user) {
		// Each loaded document is validated in turn, synchronously; the pair holds its resulting
		// state and hex id.
		return documentBeanDao.getById(ids).map(b -> new OBPairValue<>(validateOneClic(b, user), b.getIdString())).into(new ArrayList<>());
	}

	private DocumentState validateOneClic(DocumentBean bean, OBUser user) {
		LicencesInfo licencesInfo = hostContext.getAuthenticationContext().getLicencesInfo();
		// Any failed precondition returns the current state unchanged, e.g. a document not in
		// WORKFLOW_DONE keeps its state and nothing is saved here.
		if (licencesInfo == null || bean.getState() != DocumentState.WORKFLOW_DONE || bean.getBuyer() == null
				|| (bean.isLocked() && !Objects.equals(user.getIdString(), bean.getUserEditingIDUser()))) {
			return bean.getState();
		}
		// No document type means no template, which indexesValid accepts; otherwise the associated
		// template, falling back to the type's default generic one.
		Template template = bean.getDocumentType() == null ? null
				: Optional.ofNullable(associatedTemplateServiceFactory.create(hostContext).loadTemplate(bean.getTemplateID(), bean.getBuyer(), bean.getThirdPart()))
				.orElseGet(() -> templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()));
		// Indexes are checked first, so an invalid document never reaches the licence count.
		if (!indexesValid(bean, template) || !licenceServiceFactory.create(hostContext).countBeanInLicence(bean, template)) {
			return bean.getState();
		}
		bean.setSaved(false);
		// Defaults: DOCUMENT_FINAL on success, back to WORKFLOW_DONE on failure, with the
		// AFTER_VIDEOCODAGE trigger.
		DocumentState successState = DocumentState.DOCUMENT_FINAL;
		DocumentState failState = DocumentState.WORKFLOW_DONE;
		OutputTrigger trigger = OutputTrigger.AFTER_VIDEOCODAGE;
		// Outside VIDEOCODAGE mode, in advanced mode with accounting on or no template, success
		// becomes VIDEOCODAGE_DONE. It becomes ENTRY_DONE, with the accounts-entry trigger, when a
		// template exists and the document has an account entry.
		if (!hostContext.getHostConfiguration().getApplicationMode().equals(ApplicationMode.VIDEOCODAGE) && licencesInfo.isAdvancedMode()
				&& (template == null || template.getAccountingEnable())) {
			successState = DocumentState.VIDEOCODAGE_DONE;
			if (template != null && accountEntryDAOFactory.create(hostContext).getLastFromDocumentBean(bean.getIdString()).iterator().hasNext()) {
				trigger = OutputTrigger.AFTER_ACCOUNTS_ENTRY;
				successState = DocumentState.ENTRY_DONE;
			}
		}
		// History records VIDEOCODAGE_DONE whatever the success state, with no duration.
		bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, null);
		documentOutputServiceFactory.create(hostContext).initOutput(hostContext, bean, successState, failState, trigger, template);
		// join blocks this thread until the output ends and rethrows its failure as a
		// CompletionException.
		return manageOutputServiceFactory.create(hostContext).sendOutput(bean, user, false, true).toCompletableFuture().join().getState();
	}

	/** True when every value of each index of the template passes its rules (a missing index counts as empty). */
	private static boolean indexesValid(DocumentBean bean, Template template) {
		if (template == null) {
			return true;
		}
		Map<String, List<String>> values = new HashMap<>();
		if (bean.getFlatDocumentIndexes() != null) {
			for (AIndexInfo index : bean.getFlatDocumentIndexes().getIndexes()) {
				// A later index with the same id overwrites an earlier one; any index that is not
				// a MultipleIndexInfo must be a SimpleIndexInfo, whose single value may be null.
				values.put(index.getIndexID(), index instanceof MultipleIndexInfo multiple ? multiple.getValues() : Collections.singletonList(((SimpleIndexInfo) index).getValue()));
			}
		}
		for (DocIndexExtractor extractor : template.getExtractors()) {
			DocIndexExtractorImpl impl = (DocIndexExtractorImpl) extractor;
			List<String> indexValues = values.get(impl.getIndexID());
			// A missing or empty index is checked as one null value, so rules that reject null
			// fail it.
			List<String> checked = indexValues == null || indexValues.isEmpty() ? Collections.singletonList(null) : indexValues;
			// Fails when any rule, the default rule included if set, rejects any value; e.g.
			// values ["12", ""] with a rule rejecting "" give false.
			if (Stream.concat(impl.getRules().stream(), Stream.ofNullable(impl.getDefaultRule())).anyMatch(r -> checked.stream().anyMatch(v -> !r.check(v)))) {
				return false;
			}
		}
		return true;
	}
}
