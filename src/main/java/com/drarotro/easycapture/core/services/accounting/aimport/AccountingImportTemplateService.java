/*
 * Manages account import templates through the template DAO and runs the due ones on a schedule.
 * Reads pass straight to the DAO. Saving an SQL template first checks that its JDBC driver class
 * loads, then stores the template with its buyer list and logs a create or an update.
 * startScheduledRunner has the capture actor call runDueTemplates repeatedly with one-minute
 * durations. Each template taken as due becomes its own import task carrying the template's buyers
 * and delete flag.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AccountingTaskCommand;
import com.drarotro.easycapture.core.services.accounting.aimport.importer.AccountingImportParameter;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.time.Duration;

import org.apache.pekko.actor.typed.ActorRef;

public class AccountingImportTemplateService implements IAccountingImportTemplateService {

	private final HostContext hostContext;
	private final AccountTemplateImportDAO dao;
	private final ILogServiceFactory logServiceFactory;
	/**
	 * Used inside each scheduled task to run the import for this host.
	 */
	private final IAccountingImportServiceFactory importServiceFactory;
	private final ActorRef<OBCommand> captureActor;

	@Inject
	public AccountingImportTemplateService(@Assisted HostContext hostContext, AccountTemplateImportDAOFactory daoFactory, ILogServiceFactory logServiceFactory,
			IAccountingImportServiceFactory importServiceFactory, ActorRef<OBCommand> captureActor) {
		this.hostContext = hostContext;
		this.dao = daoFactory.create(hostContext);
		this.logServiceFactory = logServiceFactory;
		this.importServiceFactory = importServiceFactory;
		this.captureActor = captureActor;
	}

	@Override
	public <T extends AccountsTemplateImport> Iterable<T> getByType(Class<T> type) { return dao.getByType(type); }

	@Override
	public Iterable<AccountsTemplateImport> getAll() { return dao.getAll(); }

	@Override
	public AccountsTemplateImport getDefaultImportTemplates() { return dao.getDefault(); }

	@Override
	public AccountsTemplateImport getImportTemplateById(String id) { return dao.getById(id); }

	/** An SQL template needs a driver that loads. */
	@Override
	public void saveAndCheckImportTemplate(AccountsTemplateImport template, String[] buyerIDs, OBUser user) {
		if (template instanceof AccountsTemplateImportBDDSQL sql) {
			try {
				// NullPointerException is caught as well because Class.forName throws it for a
				// null name, and both cases become an IllegalArgumentException naming the driver.
				// Nothing is saved when the driver fails to load.
				Class.forName(sql.getDriver());
			} catch (ClassNotFoundException | NullPointerException e) {
				throw new IllegalArgumentException("Unknown JDBC driver: " + sql.getDriver(), e);
			}
		}
		// The DAO's result tells whether the template was new, which picks both the log wording
		// and the action.
		boolean isNew = dao.save(template, buyerIDs);
		// The user's login goes into the log without a null check, so callers must pass a user.
		logServiceFactory.create(hostContext).sendAddLog(new Log("Import template " + template.getName() + (isNew ? " created" : " updated"), isNew ? Log.ACTION.ADD : Log.ACTION.UPDATE,
				Log.TOPIC.TEMPLATES, template.getIdString(), user.getLogin()));
	}

	@Override
	public void save(AccountsTemplateImport template, OBUser user) { saveAndCheckImportTemplate(template, null, user); }

	@Override
	public void startScheduledRunner() {
		// Each run only queues import tasks on the same actor, so an import that takes long does
		// not keep the runner busy.
		captureActor.tell(new RepeatScheduledCommand(hostContext, ScheduledID.ACCOUNTING_IMPORT, Duration.ofMinutes(1), Duration.ofMinutes(1), this::runDueTemplates, false));
	}

	private void runDueTemplates() {
		// Each template returned by takeDue gets its own task, so one failing import does not stop
		// the others from being queued.
		for (AccountsTemplateImport template : dao.takeDue()) {
			// Only the buyers, template id and delete flag come from the template, and the other
			// fields are null apart from the final true flag. importAccounts records "scheduler"
			// as author when the parameter has no user.
			AccountingImportParameter parameter = new AccountingImportParameter(null, null, template.getBuyerIDs(), template.getIdString(), template.isDeleteAccountsBeforeImport(), null,
					null, null, true);
			// The task has no session id, unlike an import a user starts.
			captureActor.tell(new AccountingTaskCommand(hostContext, null, "Scheduled import of template " + template.getName(),
					() -> importServiceFactory.create(hostContext).importAccounts(template, parameter) + " accounts imported", () -> {
					}));
		}
	}
}
