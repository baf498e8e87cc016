package src.console.injectors;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.core.actors.CaptureActor;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.services.db.DbService;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.db.IDbService;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import controllers.serializer.CustomJsonMapper;

import javax.inject.Singleton;

import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.javadsl.Adapter;

import play.libs.Json;

public class PlayInjector extends AbstractModule {

	@Override
	protected void configure() {
		// Eager singleton: one shared CustomJsonMapper created at startup.
		bind(CustomJsonMapper.class).asEagerSingleton();

		// thirdparts
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService.class, com.drarotro.easycapture.core.services.corporate.buyer.BuyerService.class)
				.build(com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.buyer.IBuyerConfigurationService.class, com.drarotro.easycapture.core.services.corporate.buyer.BuyerConfigurationService.class)
				.build(com.drarotro.easycapture.core.services.corporate.buyer.IBuyerConfigurationServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService.class, com.drarotro.easycapture.core.services.corporate.thirdpart.ThirdPartService.class)
				.build(com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartTypeService.class, com.drarotro.easycapture.core.services.corporate.thirdpart.ThirdPartTypeService.class)
				.build(com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartTypeServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.thirdpart.importer.IThirdPartImporterService.class, com.drarotro.easycapture.core.services.corporate.thirdpart.importer.ThirdPartImporterService.class)
				.build(com.drarotro.easycapture.core.services.corporate.thirdpart.importer.IThirdPartImporterServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentTypeService.class, com.drarotro.easycapture.core.services.document.DocumentTypeService.class)
				.build(com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportService.class, com.drarotro.easycapture.core.services.document.importexport.DocumentTypeImportExportService.class)
				.build(com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownService.class, com.drarotro.easycapture.core.services.accounting.AnalyticalBreakDownService.class)
				.build(com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.ILedgerTypeService.class, com.drarotro.easycapture.core.services.accounting.LedgerTypeService.class)
				.build(com.drarotro.easycapture.core.services.accounting.ILedgerTypeServiceFactory.class));
		// end thirdparts

		// accounting
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountService.class, com.drarotro.easycapture.core.services.accounting.AccountService.class)
				.build(com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountEntryService.class, com.drarotro.easycapture.core.services.accounting.AccountEntryService.class)
				.build(com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderService.class, com.drarotro.easycapture.core.services.accounting.AccountEntryBuilderService.class)
				.build(com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationService.class, com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService.class)
				.build(com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateService.class, com.drarotro.easycapture.core.services.accounting.aimport.AccountingImportTemplateService.class)
				.build(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportService.class, com.drarotro.easycapture.core.services.accounting.aimport.AccountingImportService.class)
				.build(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateService.class, com.drarotro.easycapture.core.services.accounting.exporter.AccountingExportTemplateService.class)
				.build(com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.bundle.IBundleService.class, com.drarotro.easycapture.core.services.accounting.bundle.BundleService.class)
				.build(com.drarotro.easycapture.core.services.accounting.bundle.IBundleServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderService.class, com.drarotro.easycapture.core.services.accounting.templatebuilder.TemplateAEBuilderService.class)
				.build(com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderServiceFactory.class));
		// end accounting

		install(new FactoryModuleBuilder().build(DocumentBeanDaoFactory.class));
		// Invoices: locks and outputs
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacade.class, com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade.class)
				.build(com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.output.IManageOutputService.class, com.drarotro.easycapture.core.services.output.ManageOutputService.class)
				.build(com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentOutputService.class, com.drarotro.easycapture.core.services.document.DocumentOutputService.class)
				.build(com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory.class));
		install(new FactoryModuleBuilder().implement(ILogService.class, LogService.class).build(ILogServiceFactory.class));
		install(new FactoryModuleBuilder().implement(IDbService.class, DbService.class).build(IDBServiceFactory.class));
		// Platform: users, groups, API keys, settings, licence, agreements, messages
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.user.UserDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.user.GroupDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.user.OBAPIKeyDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.user.IUserService.class, com.drarotro.easycapture.core.services.user.UserService.class)
				.build(com.drarotro.easycapture.core.services.user.IUserServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.user.IOBAPIKeyService.class, com.drarotro.easycapture.core.services.user.OBAPIKeyService.class)
				.build(com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.general.IAppInformationService.class, com.drarotro.easycapture.core.services.general.AppInformationService.class)
				.build(com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.license.ILicenceService.class, com.drarotro.easycapture.core.services.license.LicenceService.class)
				.build(com.drarotro.easycapture.core.services.license.ILicenceServiceFactory.class));
		bind(com.drarotro.easycapture.core.services.license.ILicenceServerClient.class).to(stubs.licence.LicenceServerStandIn.class);
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.model.users.agreement.IAgreementVisitor.Visitor.class, com.drarotro.easycapture.core.services.agreement.AgreementVisitorService.class)
				.build(com.drarotro.easycapture.core.services.agreement.IAgreementVisitorServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.translation.IMessagesI18n.class, com.drarotro.easycapture.core.services.translation.MessagesI18n.class)
				.build(com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory.class));
		// DMS and output connectors
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.dms.IDMSService.class, com.drarotro.easycapture.core.services.dms.DMSService.class)
				.build(com.drarotro.easycapture.core.services.dms.IDMSServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionService.class, com.drarotro.easycapture.core.services.dms.DMSService.class)
				.build(com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.connectors.IOutputConnectorService.class, com.drarotro.easycapture.core.services.connectors.OutputConnectorService.class)
				.build(com.drarotro.easycapture.core.services.connectors.IOutputConnectorServiceFactory.class));
		// Documents: files, page images, document services, upload, smart split
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory.class));
		install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentBeanService.class, com.drarotro.easycapture.core.services.document.DocumentBeanService.class)
				.build(com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentService.class, com.drarotro.easycapture.core.services.document.DocumentService.class)
				.build(com.drarotro.easycapture.core.services.document.IDocumentServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentEditionService.class, com.drarotro.easycapture.core.services.document.DocumentEditionService.class)
				.build(com.drarotro.easycapture.core.services.document.IDocumentEditionServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentErrorService.class, com.drarotro.easycapture.core.services.document.DocumentErrorService.class)
				.build(com.drarotro.easycapture.core.services.document.IDocumentErrorServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentErrorDeleteService.class, com.drarotro.easycapture.core.services.document.DocumentErrorService.class)
				.build(com.drarotro.easycapture.core.services.document.IDocumentErrorDeleteServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionService.class, com.drarotro.easycapture.core.services.input.manual.DirectUploadAbsorptionService.class)
				.build(com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitter.class, com.drarotro.easycapture.core.workflow.interpretation.finder.SmartSplitter.class)
				.build(com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitterFactory.class));
		// end documents
		// templates and scripts
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.template.ITemplateLoader.class, com.drarotro.easycapture.core.template.TemplateLoader.class)
				.build(com.drarotro.easycapture.core.template.ITemplateLoaderFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.template.IAssociatedTemplateService.class, com.drarotro.easycapture.core.services.template.AssociatedTemplateService.class)
				.build(com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.template.ITypeIndexModelService.class, com.drarotro.easycapture.core.services.template.TypeIndexModelService.class)
				.build(com.drarotro.easycapture.core.services.template.ITypeIndexModelServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.keyword.ITemplateKeywordService.class, com.drarotro.easycapture.core.services.keyword.TemplateKeywordService.class)
				.build(com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory.class));
		install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.scripting.IScriptService.class, com.drarotro.easycapture.core.services.scripting.ScriptService.class)
				.build(com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory.class));
		// end templates and scripts
	}

	/**
	 * Play's mapper is the one CustomJsonMapper set up.
	 */
	@Provides
	@Singleton
	ObjectMapper objectMapper(CustomJsonMapper customJsonMapper) {
		return Json.mapper();
	}

	@Provides
	@Singleton
	ActorRef<OBCommand> captureActor(ActorSystem actorSystem, Injector injector, OBConfiguration configuration) {
		int workers = configuration.getInt("application.heavytask.workers", Runtime.getRuntime().availableProcessors());
		return Adapter.spawn(actorSystem, CaptureActor.create(injector, workers), "capture");
	}
}
