package src.console.injectors;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.core.actors.CaptureActor;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.dao.user.GroupDAOFactory;
import com.drarotro.easycapture.core.dao.user.OBAPIKeyDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacade;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.users.agreement.IAgreementVisitor;
import com.drarotro.easycapture.core.services.accounting.AccountEntryBuilderService;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.AnalyticalBreakDownService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountService;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownService;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.accounting.ILedgerTypeService;
import com.drarotro.easycapture.core.services.accounting.ILedgerTypeServiceFactory;
import com.drarotro.easycapture.core.services.accounting.LedgerTypeService;
import com.drarotro.easycapture.core.services.accounting.aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.aimport.AccountingImportTemplateService;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportService;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportServiceFactory;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateService;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.accounting.bundle.BundleService;
import com.drarotro.easycapture.core.services.accounting.bundle.IBundleService;
import com.drarotro.easycapture.core.services.accounting.bundle.IBundleServiceFactory;
import com.drarotro.easycapture.core.services.accounting.exporter.AccountingExportTemplateService;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateService;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderService;
import com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderServiceFactory;
import com.drarotro.easycapture.core.services.accounting.templatebuilder.TemplateAEBuilderService;
import com.drarotro.easycapture.core.services.agreement.AgreementVisitorService;
import com.drarotro.easycapture.core.services.agreement.IAgreementVisitorServiceFactory;
import com.drarotro.easycapture.core.services.connectors.IOutputConnectorService;
import com.drarotro.easycapture.core.services.connectors.IOutputConnectorServiceFactory;
import com.drarotro.easycapture.core.services.connectors.OutputConnectorService;
import com.drarotro.easycapture.core.services.corporate.buyer.BuyerConfigurationService;
import com.drarotro.easycapture.core.services.corporate.buyer.BuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerConfigurationService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerConfigurationServiceFactory;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartTypeService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartTypeServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.ThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.ThirdPartTypeService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.importer.IThirdPartImporterService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.importer.IThirdPartImporterServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.importer.ThirdPartImporterService;
import com.drarotro.easycapture.core.services.db.DbService;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.db.IDbService;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.document.DocumentEditionService;
import com.drarotro.easycapture.core.services.document.DocumentErrorService;
import com.drarotro.easycapture.core.services.document.DocumentOutputService;
import com.drarotro.easycapture.core.services.document.DocumentService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentEditionService;
import com.drarotro.easycapture.core.services.document.IDocumentEditionServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentErrorDeleteService;
import com.drarotro.easycapture.core.services.document.IDocumentErrorDeleteServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentErrorService;
import com.drarotro.easycapture.core.services.document.IDocumentErrorServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputService;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentService;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.document.importexport.DocumentTypeImportExportService;
import com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportService;
import com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportServiceFactory;
import com.drarotro.easycapture.core.services.general.AppInformationService;
import com.drarotro.easycapture.core.services.general.IAppInformationService;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionService;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;
import com.drarotro.easycapture.core.services.input.manual.DirectUploadAbsorptionService;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionService;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.drarotro.easycapture.core.services.keyword.ITemplateKeywordService;
import com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory;
import com.drarotro.easycapture.core.services.keyword.TemplateKeywordService;
import com.drarotro.easycapture.core.services.license.ILicenceServerClient;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.license.LicenceService;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.output.IManageOutputService;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.services.output.ManageOutputService;
import com.drarotro.easycapture.core.services.scripting.IScriptService;
import com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory;
import com.drarotro.easycapture.core.services.scripting.ScriptService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.template.ITypeIndexModelService;
import com.drarotro.easycapture.core.services.template.ITypeIndexModelServiceFactory;
import com.drarotro.easycapture.core.services.template.TypeIndexModelService;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.services.translation.MessagesI18n;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyService;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;
import com.drarotro.easycapture.core.services.user.IUserService;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;
import com.drarotro.easycapture.core.services.user.OBAPIKeyService;
import com.drarotro.easycapture.core.services.user.UserService;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitter;
import com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitterFactory;
import com.drarotro.easycapture.core.workflow.interpretation.finder.SmartSplitter;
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

import stubs.licence.LicenceServerStandIn;

public class PlayInjector extends AbstractModule {

	@Override
	protected void configure() {
		// Eager singleton: one shared CustomJsonMapper created at startup.
		bind(CustomJsonMapper.class).asEagerSingleton();

		// Platform: users, groups, API keys, settings, licence, agreements, messages, audit log, database
		service(ILogService.class, LogService.class, ILogServiceFactory.class);
		service(IDbService.class, DbService.class, IDBServiceFactory.class);
		dao(UserDAOFactory.class);
		dao(GroupDAOFactory.class);
		dao(OBAPIKeyDAOFactory.class);
		dao(AppInformationDAOFactory.class);
		service(IUserService.class, UserService.class, IUserServiceFactory.class);
		service(IOBAPIKeyService.class, OBAPIKeyService.class, IOBAPIKeyServiceFactory.class);
		service(IAppInformationService.class, AppInformationService.class, IAppInformationServiceFactory.class);
		service(ILicenceService.class, LicenceService.class, ILicenceServiceFactory.class);
		bind(ILicenceServerClient.class).to(LicenceServerStandIn.class);
		service(IAgreementVisitor.Visitor.class, AgreementVisitorService.class, IAgreementVisitorServiceFactory.class);
		service(IMessagesI18n.class, MessagesI18n.class, IMessagesI18nFactory.class);

		// Documents: beans, files, page images, upload, edition, errors, smart split, outputs
		dao(DocumentBeanDaoFactory.class);
		service(IInvoiceWorkflowFacade.class, InvoiceWorkflowFacade.class, IInvoiceWorkflowFacadeFactory.class);
		service(IManageOutputService.class, ManageOutputService.class, IManageOutputServiceFactory.class);
		service(IDocumentOutputService.class, DocumentOutputService.class, IDocumentOutputServiceFactory.class);
		dao(DocumentFileDaoFactory.class);
		dao(DocumentImageDaoFactory.class);
		service(IDocumentBeanService.class, DocumentBeanService.class, IDocumentBeanServiceFactory.class);
		service(IDocumentService.class, DocumentService.class, IDocumentServiceFactory.class);
		service(IDocumentEditionService.class, DocumentEditionService.class, IDocumentEditionServiceFactory.class);
		service(IDocumentErrorService.class, DocumentErrorService.class, IDocumentErrorServiceFactory.class);
		service(IDocumentErrorDeleteService.class, DocumentErrorService.class, IDocumentErrorDeleteServiceFactory.class);
		service(IDirectUploadAbsorptionService.class, DirectUploadAbsorptionService.class, IDirectUploadAbsorptionServiceFactory.class);
		service(ISmartSplitter.class, SmartSplitter.class, ISmartSplitterFactory.class);

		// Buyers, third parties and types
		dao(BuyerDAOFactory.class);
		dao(ThirdPartDAOFactory.class);
		service(IBuyerService.class, BuyerService.class, IBuyerServiceFactory.class);
		service(IBuyerConfigurationService.class, BuyerConfigurationService.class, IBuyerConfigurationServiceFactory.class);
		service(IThirdPartService.class, ThirdPartService.class, IThirdPartServiceFactory.class);
		service(IThirdPartTypeService.class, ThirdPartTypeService.class, IThirdPartTypeServiceFactory.class);
		service(IThirdPartImporterService.class, ThirdPartImporterService.class, IThirdPartImporterServiceFactory.class);
		service(IDocumentTypeService.class, DocumentTypeService.class, IDocumentTypeServiceFactory.class);
		service(IDocumentTypeImportExportService.class, DocumentTypeImportExportService.class, IDocumentTypeImportExportServiceFactory.class);
		service(IAnalyticalBreakDownService.class, AnalyticalBreakDownService.class, IAnalyticalBreakDownServiceFactory.class);
		service(ILedgerTypeService.class, LedgerTypeService.class, ILedgerTypeServiceFactory.class);

		// Templates and scripts
		service(ITemplateLoader.class, TemplateLoader.class, ITemplateLoaderFactory.class);
		service(IAssociatedTemplateService.class, AssociatedTemplateService.class, IAssociatedTemplateServiceFactory.class);
		service(ITypeIndexModelService.class, TypeIndexModelService.class, ITypeIndexModelServiceFactory.class);
		service(ITemplateKeywordService.class, TemplateKeywordService.class, ITemplateKeywordServiceFactory.class);
		service(IScriptService.class, ScriptService.class, IScriptServiceFactory.class);

		// Accounting
		dao(AccountDAOFactory.class);
		dao(AccountTemplateImportDAOFactory.class);
		dao(AccountingTemplateExportDAOFactory.class);
		dao(AccountEntryDAOFactory.class);
		dao(AccountEntryBundleDAOFactory.class);
		service(IAccountService.class, AccountService.class, IAccountServiceFactory.class);
		service(IAccountEntryService.class, AccountEntryService.class, IAccountEntryServiceFactory.class);
		service(IAccountEntryBuilderService.class, AccountEntryBuilderService.class, IAccountEntryBuilderServiceFactory.class);
		service(IAccountingConfigurationService.class, AccountingConfigurationService.class, IAccountingConfigurationServiceFactory.class);
		service(IAccountingImportTemplateService.class, AccountingImportTemplateService.class, IAccountingImportTemplateServiceFactory.class);
		service(IAccountingImportService.class, AccountingImportService.class, IAccountingImportServiceFactory.class);
		service(IAccountingExportTemplateService.class, AccountingExportTemplateService.class, IAccountingExportTemplateServiceFactory.class);
		service(IBundleService.class, BundleService.class, IBundleServiceFactory.class);
		service(ITemplateAEBuilderService.class, TemplateAEBuilderService.class, ITemplateAEBuilderServiceFactory.class);

		// DMS and output connectors
		dao(DMSConfigDAOFactory.class);
		dao(OutputConnectorDAOFactory.class);
		service(IDMSService.class, DMSService.class, IDMSServiceFactory.class);
		service(IDMSAbsorptionService.class, DMSService.class, IDMSAbsorptionServiceFactory.class);
		service(IOutputConnectorService.class, OutputConnectorService.class, IOutputConnectorServiceFactory.class);
	}

	private <T> void service(Class<T> type, Class<? extends T> implementation, Class<?> factory) {
		install(new FactoryModuleBuilder().implement(type, implementation).build(factory));
	}

	private void dao(Class<?> factory) {
		install(new FactoryModuleBuilder().build(factory));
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
