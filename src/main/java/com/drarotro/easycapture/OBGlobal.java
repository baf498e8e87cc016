/*
 * Prepares the capture server when dependency injection builds it: it reads two settings, clears
 * capture temp files, records whether the JVM is 64-bit and queues scheduled jobs on the capture
 * actor. Each job is a command message carrying a delay, for repeating ones a period, and a
 * callback that walks the context manager's host contexts to reset licences on birth dates, purge
 * trashed documents, check licences or refresh the cluster state. At startup each host context
 * also gets its accounting import and export runners and an input refresh, and documents can be
 * repaired. A stop hook purges logs per context and clears temp files again.
 */
package com.drarotro.easycapture;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.input.RefreshInputCommand;
import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorSingleDocumentCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.command.GetClusterModuleStateCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.actors.scheduled.command.ScheduledCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.Scheduler;
import org.apache.pekko.actor.typed.javadsl.AskPattern;

import play.Logger;
import play.inject.ApplicationLifecycle;

/**
 * Global Object that monitor/prepare/handle the entire application
 */
public class OBGlobal {

    private final DocumentBeanDaoFactory documentBeanDaoFactory;

    private final IDocumentBeanServiceFactory documentBeanServiceFactory;

    private final IAccountingImportTemplateServiceFactory accountingImportServiceFactory;

    private final IAccountingExportTemplateServiceFactory accountingExportTemplateServiceFactory;

    private final OBContextManager contextManager;

    private final ILicenceServiceFactory licencesFactory;

    /**
     * Actor that receives every scheduled and interpretation command sent from this class, and the
     * target of the cluster-state ask.
     */
    private final ActorRef<OBCommand> captureActorSystem;

    /**
     * Scheduler that AskPattern.ask needs to enforce the timeout of the cluster-state request.
     */
    private final Scheduler akkaScheduler;

    /**
     * Used both as the period of the cluster-state refresh and as that ask's timeout, so each ask
     * has one period to answer; defaults to 3.
     */
    private final int checkClusterStatusSecondes;

    private static final Logger.ALogger logger = Logger.of(OBGlobal.class);

    /**
     * Constructor call at the start of the application (and retrieve all configurations)
     *
     * @param pLifecycle On Stop hook, called at system shutdown
     */
    @Inject
    public OBGlobal(ApplicationLifecycle pLifecycle,
                    ILogServiceFactory logServiceFactory,
                    DocumentBeanDaoFactory pDocumentBeanDaoFactory,
                    IDocumentBeanServiceFactory documentBeanServiceFactory,
                    OBContextManager pOBContextManager,
                    ILicenceServiceFactory pILicenceServiceFactory,
                    OBConfiguration config,
                    ActorRef<OBCommand> captureActorSystem,
                    Scheduler akkaScheduler,
                    IAccountingImportTemplateServiceFactory accountingImportServiceFactory,
                    IAccountingExportTemplateServiceFactory accountingExportTemplateServiceFactory) {
        this.documentBeanDaoFactory = pDocumentBeanDaoFactory;
        this.contextManager = pOBContextManager;
        this.licencesFactory = pILicenceServiceFactory;
        this.captureActorSystem = captureActorSystem;
        this.documentBeanServiceFactory = documentBeanServiceFactory;
        this.accountingImportServiceFactory = accountingImportServiceFactory;
        this.accountingExportTemplateServiceFactory = accountingExportTemplateServiceFactory;
        this.akkaScheduler = akkaScheduler;

        // Any value other than "true" (case ignored) turns the startup document check off; a
        // missing key counts as "true".
        boolean checkDocumentOnStartup = config.getString("hostcontext.document.checkonstartup", "true").equalsIgnoreCase("true");
        checkClusterStatusSecondes = config.getInt("application.obcluster.checkstatus.intervalseconds", 3);

        logger.info("On Start");

        // Runs before any job is queued; the stop hook clears the same temp files again.
        OBFileUtil.removeCaptureTemp();

        checkJVMCompatibility();

        // Jobs are queued before the contexts are read here; their callbacks fetch the contexts
        // themselves each time they fire.
        startRunners();
        // This one Iterable is captured by the startup document check and by the stop hook, so it
        // is walked again later.
        Iterable<HostContext> hostContexts = contextManager.getAllContext();
        // Any return value is ignored; the call is made for its effect inside the context manager.
        contextManager.getTotalServerDocuments();
        hostContexts.forEach(h -> {
            this.accountingImportServiceFactory.create(h).startScheduledRunner();
            this.accountingExportTemplateServiceFactory.create(h).startScheduledRunner();
            // tell does not wait for a reply, so each refresh runs on the actor side while the
            // constructor carries on.
            this.captureActorSystem.tell(new RefreshInputCommand(h));
        });

        if (checkDocumentOnStartup) {
            logger.info("On Start : Check HostContext documents");
            // Zero-delay job with no context argument whose callback runs checkDocuments for each
            // captured context.
            captureActorSystem.tell(new ScheduledCommand(null, ScheduledID.CHECK_DOCUMENTS,
                    Duration.ZERO, () -> hostContexts.forEach(this::checkDocuments)));
        }
        // Returns an already completed future, so shutdown waits only for the calls made inside
        // this hook.
        pLifecycle.addStopHook(() -> {
            hostContexts.forEach(h -> logServiceFactory.create(h).sendPurgeLogService());
            logger.debug("Delete temp files");
            OBFileUtil.removeCaptureTemp();
            logger.debug("On Stop");
            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Check if JVM is 64 bits and store the result in the context manager
     */
    private void checkJVMCompatibility() {

        // The "64" literal comes first, so a JVM that does not set this property yields null here
        // and the flag is false.
        String jvmModel = System.getProperty("sun.arch.data.model");
        boolean isJVM64 = "64".equalsIgnoreCase(jvmModel);
        contextManager.setJvm64(isJVM64);

        logger.info("JVM64 => " + isJVM64);
        logger.info("Available proc => " + Runtime.getRuntime().availableProcessors());
        //This value is limited depending on JVMOptions
        logger.info("Max memory => " + Runtime.getRuntime().maxMemory());
    }

    //******************************************************************************************************************
    // Functions
    //******************************************************************************************************************

    /**
     * Method called at start for scheduled traitements
     */
    private void startRunners() {
        //Calcul a date code
        Calendar date = new GregorianCalendar();
        // Start time in milliseconds; the first delay of the nightly jobs is the next trigger time
        // minus this.
        long today = date.getTimeInMillis();

        // Moves the calendar to 00:00:42 of the next day in the default time zone; started at
        // 22:30:00, the delay is 90 min 42 s.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 42);
        date.set(Calendar.MILLISECOND, 0);
        // Day is added after the time fields are set, and Calendar rolls month and year, so a
        // start on Jan 31 triggers on Feb 1.
        date.add(Calendar.DAY_OF_MONTH, 1);

        long tomorrowMidnight = date.getTimeInMillis();
        // Integer division truncates, so the 90 min 42 s example is logged as 90 minutes.
        logger.info("Scheduler trigger in : " + ((tomorrowMidnight - today) / 1000 / 60) + " minutes");

        //Check birthdat licences dates
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_BIRTHDATE,
                Duration.ofMillis((tomorrowMidnight - today)), Duration.ofDays(1), this::handleOnBirthDate));

        // Zero-delay run so birth dates are handled at startup as well as at the first nightly
        // trigger; trash cleanup is queued the same way.
        captureActorSystem.tell(new ScheduledCommand(null, ScheduledID.CHECK_BIRTHDATE_ON_START,
                Duration.ZERO, this::handleOnBirthDate));

        //Delete Wasted document in trash
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.DELETE_WASTED_DOCUMENTS_IN_TRASH,
                Duration.ofMillis((tomorrowMidnight - today)), Duration.ofDays(1), this::handleDeleteWasteDocumentsInTrash));

        //Delete Wasted document in trash
        captureActorSystem.tell(new ScheduledCommand(null, ScheduledID.DELETE_WASTED_DOCUMENTS_IN_TRASH_ON_START,
                Duration.ZERO, this::handleDeleteWasteDocumentsInTrash));


        //Check licences
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_LICENCES,
                Duration.ZERO, Duration.ofDays(1), this::handleCheckLicences));

        //Refresh cluster state (every 3 secondes by default)
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.REFRESH_CLUSTER_STATUS,
                Duration.ZERO, Duration.ofSeconds(checkClusterStatusSecondes), () -> AskPattern.ask(captureActorSystem,
                GetClusterModuleStateCommand::new,
                Duration.ofSeconds(checkClusterStatusSecondes), akkaScheduler)
                .thenAccept(contextManager::setClusterState), false));
    }

    /**
     * Each Server Night clean the trash
     */
    private void handleDeleteWasteDocumentsInTrash() {
        if (contextManager != null) {
            // Each context's document service deletes its wasted trashed documents; contexts are
            // read when the job fires, not at startup.
            contextManager.getAllContext().forEach(c -> documentBeanServiceFactory.create(c).deleteWastedDocumentsInTrash());
        }
    }

    /**
     * Instance of checkLicence for all hostContext in OBContextManager
     */
    private void handleCheckLicences() {
        if (contextManager != null) {
            // The method reference resolves to the HostContext overload below, once per context.
            contextManager.getAllContext().forEach(this::handleCheckLicences);
        }
    }

    /**
     * Instance of checkLicence
     *
     * @param pContext HostContext to check
     */
    private void handleCheckLicences(HostContext pContext) {
        if (licencesFactory != null) {
            //Retrieve info context
            ILicenceService licenceService = licencesFactory.create(pContext);
            // No catch here, unlike the birth-date job: an exception leaves forEach, so the
            // remaining contexts are not checked in that run.
            licenceService.checkLicences();
        }
    }

    /**
     * Instance of handleOnBirthDate for all hostContext in OBContextManager
     */
    private void handleOnBirthDate() {
        if (contextManager != null) {
            contextManager.getAllContext().forEach(this::handleOnBirthDate);
        }
    }

    /**
     * Instance of handleOnBirthDate
     *
     * @param pContext HostContext to check
     */
    private void handleOnBirthDate(HostContext pContext) {
        if (licencesFactory != null) {
            //Retrieve info context
            try {
                // Caught per context, so one failing context is logged and the loop goes on to the
                // next.
                ILicenceService licenceService = licencesFactory.create(pContext);
                licenceService.resetLicenceOnBirthDate();
            } catch (Exception e) {
                logger.error("Can not get Licenses Information", e);
            }
        }
    }

    /**
     * Check all documents for a given pContext
     *
     * @param pHostContext HostContext to check
     */
    private void checkDocuments(HostContext pHostContext) {
        // Unlocking comes first because the reinterpretation restart locks its documents again for
        // the system user; invalid states are pushed to error last.
        unlockDocuments(pHostContext);
        restartDocumentReinterpretation(pHostContext);
        putInvalideDocumentStateInError(pHostContext);
    }

    /**
     * Looking for invalid document state in DB and force it to error state
     *
     * @param pHostContext HostContext to check
     */
    private void putInvalideDocumentStateInError(HostContext pHostContext) {
        // The DAO returns how many documents it moved to error, which is only logged.
        int docPutInError = documentBeanDaoFactory.create(pHostContext).pushInvalidDocumentStateInError();
        logger.info("[{}] Documents put in error because of invalid state : {}", pHostContext.getDomain(), docPutInError);
    }

    /**
     * Normally on server start. All users are disconnected so we force unlock
     *
     * @param pHostContext HostContext to check
     */
    private void unlockDocuments(HostContext pHostContext) {
        // Count of unlocked documents, used only in the log line.
        int unlocked = documentBeanDaoFactory.create(pHostContext).unlockDocuments();
        logger.info("[{}] Documents Unlocked : {}", pHostContext.getDomain(), unlocked);
    }

    /**
     * Restart the interpretation of documents left in reinterpretation, or reset their state when they have no buyer
     *
     * @param pHostContext HostContext to check
     */
    private void restartDocumentReinterpretation(HostContext pHostContext) {
        logger.info("[{}] Restart documents in reinterpretation", pHostContext.getDomain());
        // Ids are gathered only so their counts can be logged at the end.
        ArrayList<String> reinterpretation = new ArrayList<>();
        ArrayList<String> resetStatus = new ArrayList<>();
        DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(pHostContext);
        Iterable<DocumentBean> beanIterable = documentBeanDao.getDocumentOnReinterpretation();
        // A null result skips both the restart and the two log lines.
        if (beanIterable != null) {

            beanIterable.forEach(bean -> {
                Buyer buyer = bean.getBuyer();
                // A document with a buyer is locked for the system user and interpreted again; one
                // without a buyer is not interpreted and is moved to WORKFLOW_DONE.
                if (buyer != null) {
                    //Lock the document for the system user and restart its interpretation
                    bean.setLocked(true);
                    bean.setUserEditingID("SYSTEM_CAPTURE_SERVER");
                    bean.setUserEditingIDUser(null);
                    bean.setUserEditingName("SYSTEM_CAPTURE_SERVER");
                    // Saved before the interpret command is sent, so the lock is stored before the
                    // actor gets the document.
                    documentBeanDao.saveWithoutRpage(bean);
                    captureActorSystem.tell(new InterpretOrchestratorSingleDocumentCommand(pHostContext, HeavyTaskPriority.NORMAL, null, bean, true, true));
                    reinterpretation.add(bean.getIdString());
                } else {
                    // This takes the buyerless document out of reinterpretation, so a later
                    // startup check does not pick it up again.
                    bean.changeState(DocumentState.WORKFLOW_DONE);
                    documentBeanDao.save(bean);
                    resetStatus.add(bean.getIdString());
                }
            });

            logger.info("[{}] Document reInterpretation Restart : {}", pHostContext.getDomain(), reinterpretation.size());
            logger.info("[{}] Document reInterpretation reset Status : {}", pHostContext.getDomain(), resetStatus.size());
        }
    }

}
