/*
 * Sends documents to output connectors, of which only DMS connectors can send here, and answers
 * which documents are still to export and whether their account entries can be exported.
 * sendOutput is the core: it sends the bean's pending connectors one after another, moves each
 * success from pending to sent, records errors, then saves the bean. exportDocuments calls it per
 * document in manual mode. outputsOf makes sure a DocumentOutputs exists before any of them
 * touches it, while getDocumentToExport and checkAccountingExport only read.
 */
package com.drarotro.easycapture.core.services.output;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAO;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentOutputs;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.AOutputConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;

public class ManageOutputService implements IManageOutputService {

	/**
	 * States in which a validated document is offered by getDocumentToExport.
	 */
	private static final List<String> EXPORTABLE_STATES = List.of(DocumentState.VIDEOCODAGE_DONE.name(), DocumentState.ENTRY_DONE.name(),
			DocumentState.ANALYTICAL_BREAKDOWN_DONE.name(), DocumentState.DOCUMENT_FINAL.name());

	private final HostContext hostContext;
	private final DocumentBeanDao documentBeanDao;
	private final OutputConnectorDAO outputConnectorDAO;
	private final AccountEntryDAO accountEntryDAO;
	private final IDMSServiceFactory dmsServiceFactory;
	private final OBLogger logger;

	@Inject
	public ManageOutputService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory, OutputConnectorDAOFactory outputConnectorDAOFactory,
							   AccountEntryDAOFactory accountEntryDAOFactory, IDMSServiceFactory dmsServiceFactory) {
		this.hostContext = hostContext;
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.outputConnectorDAO = outputConnectorDAOFactory.create(hostContext);
		this.accountEntryDAO = accountEntryDAOFactory.create(hostContext);
		this.dmsServiceFactory = dmsServiceFactory;
		this.logger = new OBLogger(ManageOutputService.class, hostContext);
	}

	/**
	 * Attaches an empty DocumentOutputs on first use, so callers never get null; this changes the
	 * bean without saving it.
	 */
	public static DocumentOutputs outputsOf(DocumentBean bean) {
		if (bean.getDocumentOutputs() == null) {
			bean.setDocumentOutputs(new DocumentOutputs());
		}
		return bean.getDocumentOutputs();
	}

	@Override
	public CompletionStage<DocumentBean> fillOutputInformation(DocumentBean bean, OBUser user) {
		if (bean != null) {
			outputsOf(bean);
		}
		return CompletableFuture.completedFuture(bean);
	}

	@Override
	public CompletionStage<DocumentBean> sendOutput(DocumentBean bean, OBUser user, boolean manual, boolean synchrone) {
		DocumentOutputs outputs = outputsOf(bean);
		// The loop works on a copy because successes are removed from the original list while the
		// chain runs.
		List<String> pending = outputs.getPendingConnectors() == null ? List.of() : List.copyOf(outputs.getPendingConnectors());
		List<String> errors = new ArrayList<>();
		CompletionStage<Void> chain = CompletableFuture.completedFuture(null);
		for (String connectorID : pending) {
			// thenCompose followed by handle runs the sends strictly in order and absorbs each
			// failure, so one failing connector neither stops the later ones nor fails the
			// returned stage. An exception thrown by send inside thenCompose becomes a failed
			// stage and is handled the same way.
			chain = chain.thenCompose(unused -> send(bean, connectorID, user)).handle((sent, e) -> {
				if (e != null) {
					logger.error("Output " + connectorID + " of document " + bean.getIdString() + " failed", e);
					// A CompletionException wraps the real error, so the message of its cause is
					// preferred.
					errors.add(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
				} else {
					// A connector sent before is not listed twice on a resend.
					outputs.getPendingConnectors().remove(connectorID);
					if (!outputs.getSentConnectors().contains(connectorID)) {
						outputs.getSentConnectors().add(connectorID);
					}
				}
				return null;
			});
		}
		CompletableFuture<DocumentBean> done = chain.thenApply(unused -> {
			// With nothing pending, the previous success flag is kept, while the error message is
			// still cleared.
			if (!pending.isEmpty()) {
				outputs.setSentSuccess(errors.isEmpty());
			}
			outputs.setErrorMessage(errors.isEmpty() ? null : String.join("; ", errors));
			// Manual runs leave the state and editor alone. Otherwise the document moves to the
			// success or fail state when one is set, and setEditor with nulls clears its editor.
			if (!manual) {
				DocumentState state = errors.isEmpty() ? outputs.getSuccessState() : outputs.getFailState();
				if (state != null) {
					bean.changeState(state);
				}
				InvoiceWorkflowFacade.setEditor(bean, null, null);
			}
			// The bean is saved even when some connectors failed, and the saved bean is what the
			// stage completes with.
			return documentBeanDao.save(bean);
		}).toCompletableFuture();
		// In synchronous mode the caller blocks until every send and the save finish; join
		// rethrows if saving failed.
		if (synchrone) {
			done.join();
		}
		return done;
	}

	/** A DMS connector deposits the document, then completes the DMS task waiting for it. */
	private CompletionStage<String> send(DocumentBean bean, String connectorID, OBUser user) {
		AOutputConnector connector = outputConnectorDAO.getById(connectorID);
		// Any connector that is not a DMSConnector is refused with IllegalStateException, which
		// sendOutput records as that connector's error.
		if (!(connector instanceof DMSConnector dmsConnector)) {
			throw new IllegalStateException(connector == null ? "Unknown output connector " + connectorID
					: "Output connector " + connector.getName() + " can not send documents");
		}
		IDMSService dmsService = dmsServiceFactory.create(hostContext);
		return dmsService.sendDocument(bean, dmsConnector).thenApply(idDMS -> {
			DocumentOutputs outputs = bean.getDocumentOutputs();
			DMSTaskValidation task = outputs.getValidationTask();
			// The waiting validation task is completed only by a connector of its DMS config, or
			// by any connector when the task names none. A null answer fails this connector's send
			// even though the document was already deposited; the task and its user are cleared
			// only on acceptance.
			if (task != null && (task.getDmsConfigID() == null || task.getDmsConfigID().equals(dmsConnector.getDmsConfigID()))) {
				if (dmsService.handleExternTaskValidation(user, task) == null) {
					throw new IllegalStateException("DMS task " + task.getIdTask() + " can not be validated");
				}
				outputs.setValidationTask(null);
				outputs.setValidationUserID(null);
			}
			return idDMS;
		});
	}

	@Override
	public void exportDocuments(String[] ids, String connectorID, OBUser user) {
		// Returns at once. In the background, each document's pending list is replaced by this one
		// connector and sent synchronously in manual mode, so documents go one at a time and keep
		// their state.
		CompletableFuture.runAsync(() -> documentBeanDao.getById(ids).forEach(bean -> {
			outputsOf(bean).setPendingConnectors(new ArrayList<>(List.of(connectorID)));
			sendOutput(bean, user, true, true);
		}));
	}

	@Override
	public DocumentInfoContainer getDocumentToExport(OBUser user, int limit, int page, String buyer, String documentType, String connectorID) {
		AOutputConnector connector = outputConnectorDAO.getById(connectorID);
		List<Bson> filters = new ArrayList<>();
		filters.add(Filters.in("state", EXPORTABLE_STATES));
		// ne on the array matches documents whose sentConnectors lacks this connector or is
		// missing.
		filters.add(Filters.ne("documentOutputs.sentConnectors", connectorID));
		// Non-administrators without an all-buyers group see only their groups' buyers. The and
		// also requires the buyer filter below, so an explicit buyer outside the user's buyers
		// yields nothing.
		if (user != null && !user.isAdministrator() && user.getGroups().stream().noneMatch(Group::isAllBuyers)) {
			filters.add(Filters.in("buyer.id", user.getGroups().stream().flatMap(g -> g.getBuyers().stream()).toList()));
		}
		if (buyer != null && !buyer.isEmpty()) {
			filters.add(Filters.eq("buyer.id", buyer));
		} else if (connector != null && connector.getBuyerIds() != null && !connector.getBuyerIds().isEmpty()) {
			filters.add(Filters.in("buyer.id", connector.getBuyerIds()));
		}
		// An explicit type wins, then the connector's type; with neither, every type matches.
		String type = documentType != null && !documentType.isEmpty() ? documentType : connector != null ? connector.getDocumentTypeID() : null;
		if (type != null) {
			filters.add(Filters.eq("documentType", type));
		}
		Bson filter = Filters.and(filters);
		// Paging skips limit times page, and the count uses the same filter, so it gives the total
		// rather than the page size.
		return new DocumentInfoContainer(documentBeanDao.find(filter, Sorts.descending("creationDate"), limit > 0 ? Math.max(page, 0) * limit : 0, limit)
				.map(DocumentInformation::new).into(new ArrayList<>()), documentBeanDao.count(filter));
	}

	@Override
	public CompletionStage<Map<String, List<String>>> checkAccountingExport(String[] ids) {
		// Results keep the request order, and a repeated id keeps its first result through the
		// merge function.
		return CompletableFuture.supplyAsync(() -> Arrays.stream(ids).collect(Collectors.toMap(id -> id, this::exportErrors, (a, b) -> a, LinkedHashMap::new)));
	}

	private List<String> exportErrors(String id) {
		if (documentBeanDao.getById(id) == null) {
			return List.of("Unknown document");
		}
		List<String> errors = new ArrayList<>();
		List<AccountEntry> entries = accountEntryDAO.getLastFromDocumentBean(id).into(new ArrayList<>());
		if (entries.isEmpty()) {
			errors.add("No account entry");
		}
		for (AccountEntry entry : entries) {
			// Each entry is named by its piece number, or by its id when it has none, and one
			// entry can collect several errors.
			String name = "Account entry " + (entry.getPieceNumber() != null ? entry.getPieceNumber() : entry.getIdString()) + " ";
			if (entry.isExported()) {
				errors.add(name + "is already exported");
			}
			if (!entry.isBalanced()) {
				errors.add(name + "is not balanced");
			}
			if (entry.getLedger() == null) {
				errors.add(name + "has no ledger");
			}
			// An entry without a financial period always fails this check; without an entry date,
			// only a missing period counts.
			if (entry.getFinancialPeriod() == null || (entry.getEntryDate() != null && !entry.getFinancialPeriod().contains(entry.getEntryDate()))) {
				errors.add(name + "is outside its financial period");
			}
			if (entry.getLines().stream().map(AccountEntryLine::getAccountNumber).anyMatch(a -> a == null || a.isEmpty())) {
				errors.add(name + "has a line without account");
			}
		}
		return errors;
	}
}
