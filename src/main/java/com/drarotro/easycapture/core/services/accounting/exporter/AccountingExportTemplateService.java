/*
 * Serves export templates from storage, logs their saves and deletes, reports details per
 * template, and runs due exports on a schedule. startScheduledRunner asks the capture actor to
 * repeat runDueTemplates; each run takes the due templates from the DAO and, for every buyer of
 * each, exports every open bundle holding entries through one IBundleService created for that run.
 * File results come back NOT_EXPORTED and are confirmed at once, so a scheduled export that
 * succeeds does not leave its bundle open.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateTxtCSV;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IndexValues;
import com.drarotro.easycapture.core.services.accounting.bundle.IBundleService;
import com.drarotro.easycapture.core.services.accounting.bundle.IBundleServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pekko.actor.typed.ActorRef;

import stubs.sage.SageCompany;

public class AccountingExportTemplateService implements IAccountingExportTemplateService {

	private final HostContext hostContext;
	private final AccountingTemplateExportDAO dao;
	private final AccountEntryBundleDAO bundleDAO;
	private final AccountEntryDAO entryDAO;
	private final IBundleServiceFactory bundleServiceFactory;
	private final ILogServiceFactory logServiceFactory;
	private final ActorRef<OBCommand> captureActor;

	@Inject
	public AccountingExportTemplateService(@Assisted HostContext hostContext, AccountingTemplateExportDAOFactory daoFactory, AccountEntryBundleDAOFactory bundleDAOFactory,
			AccountEntryDAOFactory entryDAOFactory, IBundleServiceFactory bundleServiceFactory, ILogServiceFactory logServiceFactory, ActorRef<OBCommand> captureActor) {
		this.hostContext = hostContext;
		this.dao = daoFactory.create(hostContext);
		this.bundleDAO = bundleDAOFactory.create(hostContext);
		this.entryDAO = entryDAOFactory.create(hostContext);
		this.bundleServiceFactory = bundleServiceFactory;
		this.logServiceFactory = logServiceFactory;
		this.captureActor = captureActor;
	}

	@Override
	public <T extends AccountingExportTemplate> Iterable<T> getByType(Class<T> type) { return dao.getByType(type); }

	@Override
	public Iterable<AccountingExportTemplate> getAll() { return dao.getAll(); }

	@Override
	public AccountingExportTemplate getByID(String id) { return dao.getById(id); }

	@Override
	public AccountingExportTemplate getDefaultExportTemplate() { return dao.getDefault(); }

	@Override
	public void save(AccountingExportTemplate template, String[] buyerIDs, OBUser user) {
		// The DAO reports whether the template was new, which picks ADD or UPDATE; user must be
		// non-null since its login is read.
		boolean isNew = dao.save(template, buyerIDs);
		logServiceFactory.create(hostContext).sendAddLog(new Log("Export template " + template.getName() + (isNew ? " created" : " updated"), isNew ? Log.ACTION.ADD : Log.ACTION.UPDATE,
				Log.TOPIC.TEMPLATES, template.getIdString(), user.getLogin()));
	}

	@Override
	public void deleteTemplate(String id, OBUser user) throws OBException {
		// An unknown id throws before anything is logged.
		if (!dao.delete(id)) {
			throw new OBException("Unknown export template: " + id);
		}
		logServiceFactory.create(hostContext).sendAddLog(new Log("Export template deleted", Log.ACTION.DELETE, Log.TOPIC.TEMPLATES, id, user.getLogin()));
	}

	/** Null for an unknown template. */
	@Override
	public CompletionStage<Map<String, Object>> getAdditionnalInformation(String id, String buyerId) {
		// No executor is given, so this runs on the common ForkJoinPool, DAO reads included.
		return CompletableFuture.supplyAsync(() -> {
			AccountingExportTemplate template = getByID(id);
			if (template == null) {
				return null;
			}
			Map<String, Object> information = new HashMap<>();
			if (template instanceof AccountingExportTemplateTxtCSV txt) {
				// Names are group 1 of every IndexValues.VARIABLE match in header, line format and
				// footer, null parts skipped; the TreeSet sorts them and drops duplicates.
				information.put("variables", Stream.of(txt.getHeader(), txt.getLineFormat(), txt.getFooter()).filter(Objects::nonNull)
						.flatMap(f -> IndexValues.VARIABLE.matcher(f).results()).map(r -> r.group(1)).collect(Collectors.toCollection(TreeSet::new)));
			} else if (template instanceof AccountingExportTemplateSageOMC sage) {
				// Sage templates also list the journals of their company.
				information.put("journals", SageCompany.open(sage.getCompanyName()).getJournals());
			}
			// Counted for the buyer whatever the template, as are the entries below.
			information.put("openBundles", bundleDAO.count(Filters.and(Filters.eq("buyerID", buyerId), Filters.eq("state", AccountEntryBundle.STATE.NOT_EXPORTED.name()))));
			// Filters.ne also matches entries with no exported field at all.
			information.put("unexportedEntries", entryDAO.count(Filters.and(Filters.eq("buyerID", buyerId), Filters.eq("current", true), Filters.ne("exported", true))));
			return information;
		});
	}

	/** Every minute, exports and confirms the open bundles of the templates due. */
	@Override
	public void startScheduledRunner() {
		// Registers runDueTemplates under ScheduledID.ACCOUNTING_EXPORT, with one minute passed as
		// both durations.
		captureActor.tell(new RepeatScheduledCommand(hostContext, ScheduledID.ACCOUNTING_EXPORT, Duration.ofMinutes(1), Duration.ofMinutes(1), this::runDueTemplates, false));
	}

	private void runDueTemplates() {
		IBundleService bundleService = bundleServiceFactory.create(hostContext);
		for (AccountingExportTemplate template : dao.takeDue()) {
			for (String buyerID : template.getBuyerIDs()) {
				for (AccountEntryBundle bundle : bundleDAO.getBundles(buyerID, null, null, AccountEntryBundle.STATE.NOT_EXPORTED)) {
					// One try per bundle, so a failed export is logged and the loop goes on with
					// the other bundles and templates.
					try {
						// Empty bundles are skipped, since exportWithTemplate would throw for
						// them.
						if (entryDAO.count(Filters.eq("bundleID", bundle.getIdString())) > 0) {
							// Numbering continues after the buyer's exported entries across all
							// its bundles: with 42 exported, the first piece is 43.
							int start = (int) entryDAO.count(Filters.and(Filters.eq("buyerID", buyerID), Filters.eq("exported", true))) + 1;
							// A null user logs as scheduler and null entry ids keep the stored
							// flags; a file result is confirmed here, while a Sage result was
							// already marked EXPORTED.
							if (bundleService.exportWithTemplate(null, bundle, null, template, start).getResult() == AccountEntryBundle.STATE.NOT_EXPORTED) {
								bundleService.exportBundleSuccess(null, bundle.getIdString());
							}
						}
					} catch (Exception e) {
						new OBLogger(AccountingExportTemplateService.class, hostContext).error("Scheduled export of bundle " + bundle.getIdString() + " failed", e);
					}
				}
			}
		}
	}
}
