/*
 * Serves the accounting HTTP endpoints for accounts, collective and personal accounts, financial
 * periods, ledgers, import and export templates, entry bundles, helpers that build account
 * entries, and file imports. Each action reads the authenticated user, the HostContext and
 * sometimes the session ID from request attributes. It then checks path parameters or the JSON or
 * multipart body, creates a context-bound service or DAO from an injected factory, and maps the
 * outcome to an HTTP result. No request data is kept between calls. Input problems mostly give 400
 * and failed operations 500. Bundle export and export-template information return a
 * CompletionStage.
 */
package controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateScript;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateTxtCSV;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.accounting.template.imports.xml.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAOFactory;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AEBuilderParams;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationServiceFactory;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportServiceFactory;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateService;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.accounting.aimport.importer.AccountingImportParameter;
import com.drarotro.easycapture.core.services.accounting.bundle.IBundleServiceFactory;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundleFile;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateService;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderServiceFactory;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Singleton;

import models.request.OBObjectID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * One controller instance serves every request, so all per-request data stays in locals and the
 * fields hold only injected factories and the logger.
 */
@Singleton
public class WSAccounts extends Controller {

    /**
     * Multipart form field that carries the buyer id for analyzeFECFile, prepareImportAccount and
     * importAccount; only its first value is read.
     */
    private static final String BUYER_FORM_KEY = "buyer";

    /**
     * Only editAccounts writes to this logger, when the accounts payload cannot be deserialised.
     */
    private final OBLogger logger;
    /**
     * Each factory below is turned into a service or DAO by calling create(hostContext) inside an
     * action, with the HostContext of the current request, so nothing built from them is reused
     * between requests.
     */
    private final AccountDAOFactory accountDAOFactory;
    private final AccountTemplateImportDAOFactory templateImportDAOFactory;
    private final AccountEntryDAOFactory accountEntryDAOFactory;
    private final AccountingTemplateExportDAOFactory accountingTemplateExportDAOFactory;
    private final AccountEntryBundleDAOFactory accountEntryBundleDAOFactory;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final ILogServiceFactory logServiceFactory;
    private final IAccountServiceFactory accountServiceFactory;
    private final ITemplateAEBuilderServiceFactory templateAEBuilderServiceFactory;
    private final IAccountingConfigurationServiceFactory accountingConfigurationServiceFactory;
    private final IAccountEntryServiceFactory accountEntryServiceFactory;
    private final IAccountingExportTemplateServiceFactory accountingExportServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final IBundleServiceFactory bundleServiceFactory;
    private final IAccountingImportTemplateServiceFactory accountingImportTemplateServiceFactory;
    private final IAccountEntryBuilderServiceFactory accountEntryBuilderServiceFactory;

    /**
     * Kept apart from accountingImportTemplateServiceFactory: this one starts and prepares account
     * imports, while the other manages import templates.
     */
    private final IAccountingImportServiceFactory accountingImportServiceFactory;

    /**
     * Guice supplies every dependency; the parameter order differs from the field order, so each
     * assignment below pairs a parameter with its field by name, not by position.
     */
    @Inject
    public WSAccounts(AccountDAOFactory pAccountDAOFactory, AccountTemplateImportDAOFactory pTemplateImportDAOFactory,
            AccountEntryDAOFactory pAccountEntryDAOFactory, ITemplateLoaderFactory pTemplateLoaderFactory,
            ILogServiceFactory pLogServiceFactory,
            IAccountingExportTemplateServiceFactory pIAccountingExportTemplateServiceFactory,
            IAccountEntryServiceFactory pIAccountEntryServiceFactory, IAccountServiceFactory pAccountServiceFactory,
            AccountingTemplateExportDAOFactory pAccountingTemplateExportDAOFactory,
            AccountEntryBundleDAOFactory pAccountEntryBundleDAOFactory, IBuyerServiceFactory pBuyerServiceFactory,
            IThirdPartServiceFactory pThirdPartServiceFactory,
            IAccountingConfigurationServiceFactory pIAccountingConfigurationServiceFactory,
            IMessagesI18nFactory pMessagesI18nFactory, IBundleServiceFactory pBundleServiceFactory,
            IAccountingImportTemplateServiceFactory pAccountingImportServiceFactory,
            IAccountEntryBuilderServiceFactory pAccountEntryBuilderServiceFactory,
            ITemplateAEBuilderServiceFactory pITemplateAEBuilderServiceFactory, IAccountingImportServiceFactory accountingImportServiceFactory) {
        super();
        this.accountDAOFactory = pAccountDAOFactory;
        this.logServiceFactory = pLogServiceFactory;
        this.templateLoaderFactory = pTemplateLoaderFactory;
        this.buyerServiceFactory = pBuyerServiceFactory;
        this.accountingConfigurationServiceFactory = pIAccountingConfigurationServiceFactory;
        this.accountServiceFactory = pAccountServiceFactory;
        this.templateImportDAOFactory = pTemplateImportDAOFactory;
        this.accountingExportServiceFactory = pIAccountingExportTemplateServiceFactory;
        this.accountingTemplateExportDAOFactory = pAccountingTemplateExportDAOFactory;
        this.accountEntryDAOFactory = pAccountEntryDAOFactory;
        this.accountEntryServiceFactory = pIAccountEntryServiceFactory;
        this.accountEntryBundleDAOFactory = pAccountEntryBundleDAOFactory;
        this.thirdPartServiceFactory = pThirdPartServiceFactory;
        this.messagesI18nFactory = pMessagesI18nFactory;
        this.bundleServiceFactory = pBundleServiceFactory;
        this.accountingImportTemplateServiceFactory = pAccountingImportServiceFactory;
        this.accountEntryBuilderServiceFactory = pAccountEntryBuilderServiceFactory;
        this.templateAEBuilderServiceFactory = pITemplateAEBuilderServiceFactory;
        this.accountingImportServiceFactory = accountingImportServiceFactory;
        // The logger is built here rather than injected, keyed to this class.
        this.logger = new OBLogger(WSAccounts.class);
    }

    /**
     * Removes every account of the given buyer through the account service, passing the user
     * along. There is no try/catch, so an exception reaches Play's error handling; otherwise the
     * answer is always 200 with an empty body.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteAccounts(Http.Request request, String pBuyerId) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        this.accountServiceFactory.create(hostContext).deleteAccountsByBuyer(user, pBuyerId);
        return ok("");
    }

    /**
     * Deletes one account by id and records a DELETE log entry on the ACCOUNTS topic. A null or
     * empty id gets the same 500 message as a failed deletion, not a 400.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteAccount(Http.Request request, String idAccount) {
        if (idAccount != null && !idAccount.isEmpty()) {
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            // The log call sits in the same try as the deletion, so an exception from either step
            // yields the same 500 response.
            try {
                this.accountServiceFactory.create(hostContext).deleteAccount(idAccount);
                // The log text comes from the i18n bundle of the request's context; the id of the
                // deleted account is the log target and the user's login is the author.
                this.logServiceFactory.create(hostContext).sendAddLog(
                        new Log(this.messagesI18nFactory.create(hostContext).getMessage("log.message.delete.account"), Log.ACTION.DELETE, Log.TOPIC.ACCOUNTS, idAccount,
                                user.getLogin()));
                return ok("");
            } catch (Exception e) {
                return internalServerError("can't delete account: " + idAccount);
            }
        }
        return internalServerError("can't delete account: " + idAccount);
    }

    /**
     * Deletes an import template directly through the DAO, not the template service, then writes a
     * DELETE log on the TEMPLATES topic; any exception from either step becomes a 500 naming the
     * id.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteImportTemplate(Http.Request request, String id) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        try {
            this.templateImportDAOFactory.create(hostContext).delete(id);
            this.logServiceFactory.create(hostContext).sendAddLog(
                    new Log(this.messagesI18nFactory.create(hostContext).getMessage("log.message.accounting.delete.import.template"), Log.ACTION.DELETE, Log.TOPIC.TEMPLATES, id,
                            user.getLogin()));
            return ok("");
        } catch (Exception e) {
            return internalServerError("can't delete import template: " + id);
        }
    }

    /**
     * Deletes account entries listed in a JSON body of the form {"ids":[...]} through the bundle
     * service, which also receives the user and the DELETE log action.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteAccountEntries(Http.Request request) throws OBException {
        JsonNode parameterBody = request.body().asJson();

        // A body that is not JSON yields a null array here, which the next line turns into an
        // empty list so it is rejected as a missing parameter.
        String[] rawIdsNode = parameterBody == null ? null : Json.fromJson(parameterBody.get("ids"), String[].class);

        // Arrays.asList gives a fixed-size view over the parsed array; the service receives it as
        // a List.
        List<String> idsNode = rawIdsNode == null ? List.of() : Arrays.asList(rawIdsNode);

        // Worked cases: {"ids":[]} gives 400; {"ids":["a","b"]} calls the service once with both
        // ids, and its boolean result chooses 200 or 500.
        if (idsNode.isEmpty()) {
            return badRequest("Missing parameter [idsNode]");
        } else if (this.bundleServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).deleteAccountEntries(request.attrs().get(OBAttrs.USER), idsNode, Log.ACTION.DELETE, true,
                false)) {
            return ok("");
        } else {
            return internalServerError("can't delete account entry: ");
        }
    }

    /**
     * Deletes a whole bundle after loading it by id. A null id, an id with no stored bundle, or a
     * false result from the service all end in the same 500 that names the id.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteBundle(Http.Request request, String id) {
        if (id != null) {
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

            AccountEntryBundleDAO accountEntryBundleDAO = this.accountEntryBundleDAOFactory.create(hostContext);

            AccountEntryBundle bundle = accountEntryBundleDAO.getByID(id);

            // Thanks to the && short-circuit, the service is called only when the DAO found the
            // bundle.
            if (bundle != null && this.bundleServiceFactory.create(hostContext).deleteBundle(request.attrs().get(OBAttrs.USER), bundle, true, false)) {
                return ok();
            }
        }
        return internalServerError("Impossible to delete bundle with id: " + id);
    }

    /**
     * Asks the account service to recompute the buyer's collective accounts; the buyer id is not
     * checked here and the reply is a fixed text.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result refreshCollectiveAccount(Http.Request request, String pBuyerID) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        this.accountServiceFactory.create(hostContext).refreshCollectiveAccount(pBuyerID);

        return ok("Collective accounts refreshed");
    }

    /**
     * Returns the buyer's collective accounts as JSON; a null or empty buyer id gives 400 without
     * touching the service.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getCollectivesAccounts(Http.Request request, String pBuyerId) {
        if (pBuyerId != null && !pBuyerId.isEmpty()) {
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            return ok(Json.toJson(this.accountServiceFactory.create(hostContext).getCollectiveAccounts(pBuyerId)));
        }
        return badRequest("Missing BuyerID");
    }

    /**
     * Creates or updates accounts in bulk. The body needs "accounts", "createNewSupliers" and
     * "changeAccountIfExist"; they are checked in that order and the first missing one is named in
     * the 400.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editAccounts(Http.Request request) {
        List<Account> accounts = new ArrayList<>();
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // A present JsonNode always prints some JSON text ("null" for JSON null, "\"\"" for an
        // empty string), so the empty-string comparison never matches and each of these checks
        // only tests that the field is present.
        if (json.get("accounts") != null && !"".equals(json.get("accounts").toString())) {
            if (json.get("createNewSupliers") != null && !"".equals(json.get("createNewSupliers").toString())) {
                if (json.get("changeAccountIfExist") != null && !"".equals(json.get("changeAccountIfExist").toString())) {
                    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
                    try {
                        // The accounts node is printed back to text and read again with a fresh
                        // ObjectMapper; the TypeReference keeps the List<Account> element type,
                        // which a plain class literal would lose.
                        accounts = new ObjectMapper().readValue(json.get("accounts").toString(), new TypeReference<List<Account>>() {
                        });
                    } catch (Exception e) {
                        this.logger.warn(hostContext, "Unable to unparse accounts", e);
                        return badRequest("Unable to unparse accounts");
                    }
                    // asBoolean is true for JSON true and falls back to Jackson's lenient
                    // conversion for other node types, giving false for anything it cannot read as
                    // true.
                    boolean createNewSupliers = json.get("createNewSupliers").asBoolean();
                    boolean changeAccountIfExist = json.get("changeAccountIfExist").asBoolean();
                    // The service signals success with null and failure with a message string,
                    // which becomes the 500 body.
                    String res = this.accountServiceFactory.create(hostContext).editAccounts(request.attrs().get(OBAttrs.USER), accounts, createNewSupliers, changeAccountIfExist);
                    if (res != null) {
                        return internalServerError(res);
                    }
                    // Replies with the same list instance that was given to the service.
                    return ok(Json.toJson(accounts));
                } else {
                    return badRequest("Missing parameter [changeAccountIfExist]");
                }
            } else {
                return badRequest("Missing parameter [createNewSupliers]");
            }
        } else {
            return badRequest("Missing parameter [accounts]");
        }
    }

    /**
     * Links a personal account to a third party. An accountID path segment of "_" is sent to the
     * service as null; a null ThirdPart from the service gives 500, otherwise the updated third
     * party is returned.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result setPersonalAccountToThirdPart(Http.Request request, OBObjectID thirdPartID, String accountID) {
        accountID = "_".equals(accountID) ? null : accountID;
        ThirdPart result = this.accountServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).setPersonalAccountToThirdPart(thirdPartID.getId(), accountID);
        if (result != null) {
            return ok(Json.toJson(result));
        } else {
            return internalServerError("Can not set personalAccount");
        }
    }

    /**
     * Saves an import template from "templateImport" together with an optional "buyerIDs" string
     * array. The reply carries the template id read after saveAndCheckImportTemplate returns.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editImportTemplates(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("templateImport") != null && !json.get("templateImport").toString().isEmpty()) {
            AccountsTemplateImport wsObject = Json.fromJson(json.get("templateImport"), AccountsTemplateImport.class);
            String[] buyerID = null;

            // buyerID stays null when "buyerIDs" is absent, and the service receives that null.
            if (json.get("buyerIDs") != null && !json.get("buyerIDs").toString().isEmpty()) {
                buyerID = Json.fromJson(json.get("buyerIDs"), String[].class);
            }
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            // A template node that deserialises to null gives 500 rather than 400.
            if (wsObject != null) {
                this.accountingImportTemplateServiceFactory.create(hostContext).saveAndCheckImportTemplate(wsObject, buyerID, user);
                return ok(wsObject.getIdString());
            }
            return internalServerError("expecting Json Data");
        } else {
            return badRequest("Missing parameter [templateImport]");
        }
    }

    /**
     * Adds a financial period to a buyer. "financialPeriod" and "buyerID" must both be present.
     * The buyer service's boolean result chooses between 200 carrying the buyer id and an empty
     * 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editFinancialPeriod(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("financialPeriod") != null && !"".equals(json.get("financialPeriod").toString())) {
            if (json.get("buyerID") != null && !"".equals(json.get("buyerID").toString())) {
                FinancialPeriod wsObject = Json.fromJson(json.get("financialPeriod"), FinancialPeriod.class);

                // textValue returns null for a non-string node, so a numeric buyerID reaches the
                // service as null.
                String pBuyerID = json.get("buyerID").textValue();

                IBuyerService buyerService = this.buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));


                if (buyerService.addFinancialPeriod(pBuyerID, wsObject)) {
                    return ok(pBuyerID);
                } else {
                    return internalServerError();
                }

            } else {
                return badRequest("Missing parameter [buyerID]");
            }

        } else {
            return badRequest("Missing parameter [financialPeriod]");
        }
    }

    /**
     * Adds a ledger to a buyer by loading the buyer, appending the ledger to it in memory and
     * saving the whole buyer with editBuyer; the reply is the buyer id.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editLedger(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("ledger") != null && !"".equals(json.get("ledger").toString())) {
            if (json.get("buyerID") != null && !"".equals(json.get("buyerID").toString())) {
                Ledger wsObject = Json.fromJson(json.get("ledger"), Ledger.class);

                String pBuyerID = json.get("buyerID").textValue();

                IBuyerService buyerService = this.buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

                // An empty buyerID string, or a buyer id with no stored buyer, skips the update
                // and ends in the empty 500 after the if chain.
                if (!pBuyerID.isEmpty()) {
                    Buyer buyer = buyerService.getBuyerByID(pBuyerID);
                    if (buyer != null) {
                        // The ledger is only appended to the loaded object; nothing is stored
                        // until editBuyer on the next line.
                        buyer.addLedger(wsObject);
                        buyerService.editBuyer(buyer);
                        return ok(buyer.getIdString());
                    }

                }

            } else {
                return badRequest("Missing parameter [buyerID]");
            }
        } else {
            return badRequest("Missing parameter [ledger]");
        }
        return internalServerError();
    }

    /**
     * Marks an import template as the default through the DAO. The whole body sits in a try, so
     * any exception, parsing included, gives the same 500 as a false result.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result changeImportTemplateDefault(Http.Request request) {
        try {
            JsonNode json = request.body().asJson();
            if (json == null) {
                return badRequest("Expecting Json data");
            }
            if (json.get("id") != null && !"".equals(json.get("id").asText())) {

                // asText turns any scalar id into a string, so a numeric id is passed on as its
                // decimal text.
                String id = json.get("id").asText();
                if (this.templateImportDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).changeTemplateUsed(id)) {
                    return ok(id);
                } else {
                    return internalServerError("can't change default template");
                }
            } else {
                return badRequest("Missing parameter [id]");
            }
        } catch (Exception e) {
            return internalServerError("can't change default template");
        }
    }

    /**
     * Lists import templates of one concrete subtype. The type parameter must equal the subtype's
     * simple class name; any other string falls to the default branch, which returns every import
     * template.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getImportTemplates(Http.Request request, String type) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountingImportTemplateService accountingImportService = this.accountingImportTemplateServiceFactory.create(hostContext);
        switch (type) {
        case "AccountsTemplateImportXML":
            Iterable<AccountsTemplateImportXML> templates = accountingImportService.getByType(AccountsTemplateImportXML.class);
            return ok(Json.toJson(templates));
        case "AccountsTemplateImportTxtCSV":
            Iterable<AccountsTemplateImportTxtCSV> templatesTxtCSV = accountingImportService.getByType(AccountsTemplateImportTxtCSV.class);
            return ok(Json.toJson(templatesTxtCSV));
        case "AccountsTemplateImportBDDSQL":
            Iterable<AccountsTemplateImportBDDSQL> templatesBDDSQL = accountingImportService.getByType(AccountsTemplateImportBDDSQL.class);
            return ok(Json.toJson(templatesBDDSQL));
            case "AccountsTemplateImportSageOMC":
                Iterable<AccountsTemplateImportSageOMC> templateImportSageOMCs = accountingImportService.getByType(AccountsTemplateImportSageOMC.class);
                return ok(Json.toJson(templateImportSageOMCs));
        default:
            // Should not go here
            return ok(Json.toJson(accountingImportService.getAll()));
        }
    }

    /**
     * Returns every import template, whatever its subtype, as one JSON array.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAllImportTemplates(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return ok(Json.toJson(this.accountingImportTemplateServiceFactory.create(hostContext).getAll()));
    }

    /**
     * Returns the default import template as JSON, or 200 with an empty body when the service
     * reports none, so callers must treat an empty body as "no default".
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getDefaultImportTemplates(Http.Request request) {
        AccountsTemplateImport defaultTemplate = this.accountingImportTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDefaultImportTemplates();

        if (defaultTemplate != null) {
            return ok(Json.toJson(defaultTemplate));
        }
        return ok("");
    }

    /**
     * Same as getImportTemplateByIdAndOutput with file output turned off, so the template comes
     * back as inline JSON.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getImportTemplateById(Http.Request request, String id) throws IOException {
        return getImportTemplateByIdAndOutput(request, id, false);
    }

    /**
     * Looks up an import template by id. With pOutputFile false it returns JSON. With pOutputFile
     * true it writes the same JSON to a temporary ".caip" file and sends it as a download, which
     * importImportTemplate can read back.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getImportTemplateByIdAndOutput(Http.Request request, String pID, boolean pOutputFile) throws IOException {
        AccountsTemplateImport template = this.accountingImportTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getImportTemplateById(pID);

        if (template != null) {
            if (pOutputFile) {
                File tempExport = OBFileUtil.createFileInTempFolder(template.getName(), ".caip");

                // The file is written in the JVM's default charset, the same charset
                // importImportTemplate uses to read an uploaded file back.
                FileUtils.write(tempExport, Json.toJson(template).toString(), Charset.defaultCharset());

                // Access-Control-Expose-Headers lets browser code on another origin read
                // Content-disposition and the custom fileName header, which CORS otherwise hides.
                return ok(tempExport).as("application/octet-stream").withHeader("Content-disposition", "attachment; filename=" + template.getName()).withHeader("fileName", template.getName()).withHeader(
                        "Access-Control-Expose-Headers", "Content-disposition, Content-Length, fileName, Access-Control-Expose-Headers, content-type");
            } else {
                return ok(Json.toJson(template));
            }
        } else {
            // An unknown id gives 500 with the id, not 404.
            return internalServerError("can't get import export template:" + pID);
        }
    }

    /**
     * Account search through path parameters, where "_" means "not given". nbMax and page default
     * to 0 and the search mode to START_WITH. For example nbMax="20", page="_", searchMode="_"
     * gives nbMax 20, page 0, START_WITH. The string filters go to getAccountResult unchanged, "_"
     * included.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAccountGET(Http.Request request, String buyerId, String textToSearch, String nbMax, String searchMode, String pType, String page, String pSortField) {

        int nbMaxI = 0;
        int pageI = 0;
        Autocomplete.SearchMode searchModeM = Autocomplete.SearchMode.START_WITH;

        // Only the placeholder is skipped; any other text, null included, goes to valueOf, so a
        // name that matches no mode is not caught here.
        if (!"_".equals(searchMode)) {
            searchModeM = Autocomplete.SearchMode.valueOf(searchMode);
        }

        if (nbMax != null && !nbMax.isEmpty() && !nbMax.equals("_")) {
            // parseInt throws NumberFormatException for non-numeric text, and nothing here catches
            // it.
            nbMaxI = Integer.parseInt(nbMax);
        }

        if (page != null && !page.isEmpty() && !page.equals("_")) {
            pageI = Integer.parseInt(page);
        }

        return getAccountResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pType, pSortField);

    }

    /**
     * Account search taking the same filters from a JSON body. Fields that are absent or empty
     * keep the "_" placeholder, START_WITH, page 0 and nbMax -1, so this path's default nbMax (-1)
     * differs from the GET path's 0. Example: {"buyerId":"b1","nbMax":10} searches buyer b1 with
     * nbMax 10, page 0 and textToSearch "_".
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAccountJSON(Http.Request request) {

        int nbMaxI = -1;
        int pageI = 0;
        String buyerId = "_";
        String textToSearch = "_";
        Autocomplete.SearchMode searchModeM = Autocomplete.SearchMode.START_WITH;
        String pType = "_";
        String pSortField = "_";

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("buyerId") != null && !json.get("buyerId").asText().equals("")) {
            buyerId = json.get("buyerId").asText();
        }

        if (json.get("textToSearch") != null && !json.get("textToSearch").asText().equals("")) {
            textToSearch = json.get("textToSearch").asText();
        }

        // asInt yields 0 for text it cannot parse, so {"nbMax":"abc"} becomes 0 rather than
        // keeping -1.
        if (json.get("nbMax") != null) {
            nbMaxI = json.get("nbMax").asInt();
        }

        if (json.get("page") != null) {
            pageI = json.get("page").asInt();
        }

        // Unlike the GET variant, an unknown search mode here is swallowed and START_WITH is kept.
        if (json.get("searchMode") != null && !json.get("searchMode").asText().equals("")) {
            try {
                searchModeM = Autocomplete.SearchMode.valueOf(json.get("searchMode").asText());

            } catch (java.lang.IllegalArgumentException e) {// Do nothing
                                                            // if searchmode
                                                            // unknown
            }
        }

        if (json.get("type") != null && !json.get("type").asText().equals("")) {
            pType = json.get("type").asText();
        }

        if (json.get("sortField") != null && !json.get("sortField").asText().equals("")) {
            pSortField = json.get("sortField").asText();
        }

        return getAccountResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pType, pSortField);
    }

    /**
     * Shared by both search actions. It needs a non-empty buyerId the user may access; anything
     * else gives an empty 500. The placeholder "_" is non-empty, so it passes the first checks and
     * is decided by canAccessBuyer.
     */
    private Result getAccountResult(Http.Request request, int nbMaxI, int pageI, String buyerId, String textToSearch, Autocomplete.SearchMode searchModeM, String pType, String pSortField) {

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        Iterable<Account> accounts;

        if (buyerId != null && !buyerId.isEmpty() && user.canAccessBuyer(buyerId)) {
            // The count uses the same filters as the page query but not nbMax, page or sort field,
            // so it gives the total number of matches and not the size of the page.
            long count = this.accountServiceFactory.create(hostContext).countAccounts(buyerId, textToSearch, searchModeM, pType);
            accounts = this.accountServiceFactory.create(hostContext).getAccounts(buyerId, textToSearch, nbMaxI, pageI, searchModeM, pType, pSortField);
            // Response shape: {"count": N, "items": [...]}, where items holds only the requested
            // page.
            ObjectNode resultJSON = Json.newObject();
            resultJSON.put("count", count);
            ArrayNode arrayNode = resultJSON.putArray("items");
            // Each account is serialised on its own and appended, because the service returns an
            // Iterable that Json.toJson would not turn straight into this array.
            accounts.forEach(a -> arrayNode.add(Json.toJson(a)));

            return ok(resultJSON);
        }
        return internalServerError();

    }

    /**
     * Fetches one account by number for a buyer, from the personal or the general accounts
     * depending on isPersonalAccount. Missing buyerId or accountNumber gives 400, checked in that
     * order.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAccount(Http.Request request, String buyerId, String accountNumber, boolean isPersonalAccount) {

        Object account = null;
        if (buyerId != null && !buyerId.isEmpty()) {
            if (accountNumber != null && !accountNumber.isEmpty()) {
                HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
                AccountDAO accountDAO = this.accountDAOFactory.create(hostContext);

                if (isPersonalAccount) {
                    account = accountDAO.getPersonalAccountByAccountNumber(accountNumber, buyerId, true);

                } else {
                    account = accountDAO.getAccountByAccountNumber(accountNumber, buyerId, true);
                }

                // The access check runs after the lookup, and a missing account and a denied buyer
                // give the same 500 message, so the reply does not reveal which case occurred.
                if (account != null && request.attrs().get(OBAttrs.USER).canAccessBuyer(buyerId)) {
                    return ok(Json.toJson(account));
                }

                return internalServerError("Can't find account number : " + accountNumber);
            } else {
                return badRequest("Missing parameter [accountNumber]");
            }
        } else {
            return badRequest("Missing parameter [buyerId]");
        }

    }

    /**
     * Returns the general accounting configuration. When none is stored the reply is 200 with an
     * empty body; any exception gives 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAccountingConfiguration(Http.Request request) {
        try {
            GeneralAccountingConfiguration accountingConfiguration = this.accountingConfigurationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getConfig();
            if (accountingConfiguration != null) {
                return ok(Json.toJson(accountingConfiguration));
            }

            return ok();

        } catch (Exception e) {
            return internalServerError("can't get accounting configuration");
        }
    }

    /**
     * Saves a new general accounting configuration and copies it to every buyer whose own
     * configuration still matched the previous general one. If the apply-discount-rate setting
     * changed, it also updates discount-rate generation for those buyers, then writes an UPDATE
     * log and returns the new id in hex.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editAccountingConfiguration(Http.Request request) {
        GeneralAccountingConfiguration wsObject = Json.fromJson(request.body().asJson(), GeneralAccountingConfiguration.class);

        if (wsObject != null) {
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

            IAccountingConfigurationService accountingConfigurationService = this.accountingConfigurationServiceFactory.create(hostContext);

            // The old configuration must be read before save, because it is the baseline for
            // finding the buyers to update; reading it afterwards would return the new one and no
            // buyer would match.
            GeneralAccountingConfiguration oldConf = accountingConfigurationService.getConfig();

            accountingConfigurationService.save(wsObject);

            // When no configuration was stored before, the service default is the baseline, so
            // buyers still on default settings are carried over to the new configuration.
            if (oldConf == null) {
                oldConf = accountingConfigurationService.getDefaultConfig();
            }

            List<String> buyerIDtoUpdateDiscountRate = new ArrayList<>();

            // for each buyer, if the config of buyer is equals to the previous
            // config
            // save the new conf in the buyer.
            IBuyerService buyerService = this.buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            Iterable<Buyer> buyers = buyerService.getAllBuyers();

            if (buyers != null) {
                for (Buyer b : buyers) {
                    // Only buyers still equal to the old general settings are changed; buyers with
                    // their own customised settings keep them.
                    if (oldConf.equalsWithBuyerConfig(b)) {
                        buyerIDtoUpdateDiscountRate.add(b.getIdString());
                        b.setAccountingConfiguration(wsObject);
                        buyerService.editBuyer(b);
                    }
                }
            }

            // Discount-rate generation is refreshed only when the flag differs between old and new
            // configuration and at least one buyer was switched. Example: old false, new true, two
            // matching buyers: both ids are sent with true.
            if (oldConf.getApplyDiscountRate() != wsObject.getApplyDiscountRate() && !buyerIDtoUpdateDiscountRate.isEmpty()) {
                this.thirdPartServiceFactory.create(hostContext).updateDiscountRateGeneration(buyerIDtoUpdateDiscountRate, wsObject.getApplyDiscountRate());
            }

            this.logServiceFactory.create(hostContext)
                    .sendAddLog(new Log(this.messagesI18nFactory.create(hostContext).getMessage("log.message.accounting.change.configuration"), Log.ACTION.UPDATE, Log.TOPIC.ACCOUNTS,
                            wsObject.getId().toHexString(), user.getLogin()));
            // getId() is read after save and dereferenced without a null check, so the saved
            // object must have an id at this point.
            return ok(wsObject.getId().toHexString());
        }
        return internalServerError("Problem during accounting configuration editing");
    }

    /**
     * Returns the current bundles for a buyer, financial period and ledger. "financial" and
     * "ledger" only have to be present, while "buyer" must also have non-empty text. Both objects
     * are deserialised before the bundle service call.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getCurrentBundle(Http.Request request) {
        FinancialPeriod pfinancial;
        Ledger pledger;
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("financial") == null) {
            return badRequest("Missing parameter [financial]");
        } else if (json.get("ledger") == null) {
            return badRequest("Missing parameter [ledger]");
        } else if (json.get("buyer") == null || "".equals(json.get("buyer").asText())) {
            return badRequest("Missing parameter [buyer]");
        }

        String pBuyerID = json.get("buyer").asText();

        pfinancial = Json.fromJson(json.get("financial"), FinancialPeriod.class);
        pledger = Json.fromJson(json.get("ledger"), Ledger.class);

        return ok(Json.toJson(this.bundleServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getCurrentBundles(pBuyerID, pfinancial, pledger)));
    }

    /**
     * Lists the distinct ledgers found in the buyer's account entries. isEqualsValues is the
     * equality test, and the first occurrence in DAO order is kept.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAllLedgerFromBuyer(Http.Request request, String buyerId) {

        if (buyerId != null && !buyerId.isEmpty()) {
            Iterable<Ledger> ledgers = this.accountEntryDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAllLedgerExist(buyerId);

            List<Ledger> finalLedgers = new ArrayList<>();

            // Quadratic dedup: each ledger is compared with every one already kept. Example: A, B,
            // A' where A' has the same values as A gives [A, B].
            for (Ledger f : ledgers) {
                if (finalLedgers.stream().noneMatch(e -> e.isEqualsValues(f))) {
                    finalLedgers.add(f);
                }
            }

            return ok(Json.toJson(finalLedgers));
        }

        return internalServerError();
    }

    /**
     * Lists the distinct financial periods found in the buyer's account entries, deduplicated with
     * isEqualsValues the same way as ledgers, keeping the first occurrence.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAllFinancialPeriodFromBuyer(Http.Request request, String buyerId) {

        if (buyerId != null && !buyerId.isEmpty()) {
            Iterable<FinancialPeriod> financials = this.accountEntryDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAllFinancialPeriodExist(buyerId);
            List<FinancialPeriod> finalFinancials = new ArrayList<>();

            for (FinancialPeriod f : financials) {
                if (finalFinancials.stream().noneMatch(e -> e.isEqualsValues(f))) {
                    finalFinancials.add(f);
                }
            }

            return ok(Json.toJson(finalFinancials));
        }

        return internalServerError();
    }

    /**
     * Pages through a buyer's bundles. "page", "limit" and "buyer" must be present with non-empty
     * text, and are checked in that order. Financial period, ledger and state are optional
     * filters, and state defaults to EMPTY.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getBundles(Http.Request request) {
        FinancialPeriod pFinancialPeriod = null;
        Ledger pLedger = null;
        AccountEntryBundle.STATE state = AccountEntryBundle.STATE.EMPTY;

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("page") == null || "".equals(json.get("page").asText())) {
            return badRequest("Missing parameter [page]");
        } else if (json.get("limit") == null || "".equals(json.get("limit").asText())) {
            return badRequest("Missing parameter [limit]");
        } else if (json.get("buyer") == null || "".equals(json.get("buyer").asText())) {
            return badRequest("Missing parameter [buyer]");
        } else {

            if (json.get("financialPeriod") != null) {
                pFinancialPeriod = Json.fromJson(json.get("financialPeriod"), FinancialPeriod.class);
            }

            if (json.get("ledger") != null) {
                pLedger = Json.fromJson(json.get("ledger"), Ledger.class);
            }

            if (json.get("state") != null) {
                state = Json.fromJson(json.get("state"), AccountEntryBundle.STATE.class);
            }

            // Page and limit stay strings; parsing them is left to the bundle service.
            String pBuyerID = json.get("buyer").asText();
            String pLimit = json.get("limit").asText();
            String pPage = json.get("page").asText();

            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

            // The host context is passed both to the factory and to getBundles itself.
            return ok(Json.toJson(this.bundleServiceFactory.create(hostContext).getBundles(hostContext, pBuyerID, pLimit, pPage, pFinancialPeriod, pLedger, state)));
        }
    }

    /**
     * Exports a bundle asynchronously. It checks the body, rejects a bundle with no exportable
     * entry, and hands the user, session id, bundle and starting piece number to the bundle
     * service. When the service finishes, a file export becomes a download and any other export
     * becomes the bundle as JSON.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> exportBundle(Http.Request request) throws OBException {
        // Never changed in this method, so every export started here is sent with reset false.
        boolean reset = false;
        AccountEntryBundle wsObject;
        int nbStartPieceNumber;
        JsonNode json = request.body().asJson();
        if (json == null) {
            return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
        }
        if (json.get("bundle") != null && !"".equals(json.get("bundle").toString())) {
            if (json.get("nbStartPiece") != null && !"".equals(json.get("nbStartPiece").toString())) {
                wsObject = Json.fromJson(json.get("bundle"), AccountEntryBundle.class);
                // asInt gives 0 for non-numeric text, so "nbStartPiece":"x" starts numbering at 0.
                nbStartPieceNumber = json.get("nbStartPiece").asInt();

                if (wsObject == null) {
                    return CompletableFuture.completedFuture(internalServerError("Cannot parse bundle"));
                }

                // Example: a bundle of three entries whose isExport is false in each gives 500
                // "Cannot export empty bundle" before the service is called; one exportable entry
                // is enough to go on.
                if (wsObject.getListAccountEntries().stream().noneMatch(AccountEntry::isExport)) {
                    return CompletableFuture.completedFuture(internalServerError("Cannot export empty bundle"));
                }

                HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
                OBUser user = request.attrs().get(OBAttrs.USER);
                String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

                // Early errors are wrapped in completed futures so that every path returns a
                // CompletionStage; the result mapping runs through thenApplyAsync once the export
                // finishes.
                return this.bundleServiceFactory.create(hostContext).export(user, sessionID, wsObject, nbStartPieceNumber, reset).thenApplyAsync(exportedBundle -> {
                    // Both EXPORTED and NOT_EXPORTED count as a completed export here; a null
                    // result or any other state gives 500.
                    if (exportedBundle != null && (exportedBundle.getResult() == AccountEntryBundle.STATE.EXPORTED || exportedBundle.getResult() == AccountEntryBundle.STATE.NOT_EXPORTED)) {
                        if (exportedBundle instanceof ExportedBundleFile) {
                            ExportedBundleFile exportedBundleFile = (ExportedBundleFile) exportedBundle;
                            // The BundleID header carries the bundle id next to the file, and it
                            // is listed in Access-Control-Expose-Headers so cross-origin browser
                            // code can read it.
                            return ok(exportedBundleFile.getFile()).as(exportedBundleFile.getContentType()).withHeader("Content-disposition", "attachment; filename=" + exportedBundleFile.getFileName())
                                    .withHeader("fileName", exportedBundleFile.getFileName())
                                    .withHeader("Access-Control-Expose-Headers",
                                            "Content-disposition, Content-Length, fileName, Access-Control-Expose-Headers, BundleID, content-type")
                                    .withHeader("BundleID", exportedBundleFile.getBundle().getIdString());

                        } else {
                            return ok(Json.toJson(exportedBundle.getBundle()));
                        }
                    } else {
                        return internalServerError("cannot export bundle");
                    }
                });
            } else {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [nbStartPiece]"));
            }
        } else {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [bundle]"));
        }
    }

    /**
     * Records how an export ended. The status is matched case-insensitively against "SUCCESS" and
     * "FAILED"; any other value, or a false result from the matching service call, gives 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result setExportBundleStatus(Http.Request request, OBObjectID pBundleID, String pStatus) {

        if (pStatus == null) {
            return badRequest("status cannot be null");
        }

        if (pStatus.equalsIgnoreCase("SUCCESS") && this.bundleServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).exportBundleSuccess(request.attrs().get(OBAttrs.USER), pBundleID.getId())) {
            return ok("Export success");

        } else if (pStatus.equalsIgnoreCase("FAILED") && this.bundleServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).exportBundleFailed(request.attrs().get(OBAttrs.USER), pBundleID.getId())) {
            // Json.toJson of a String makes a JSON string, so this body is "\"export failed\""
            // with quotes, while the success branch sends plain text.
            return ok(Json.toJson("export failed"));
        }
        return internalServerError("Impossible to change export status");

    }

    /**
     * Lists export templates of one concrete subtype chosen by its simple class name; a null or
     * empty type gives 400 and an unknown one returns all export templates.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getExportTemplates(Http.Request request, String pType) {
        if (pType == null || "".equals(pType)) {
            return badRequest("Missing correct parameter [pType]");
        }
        IAccountingExportTemplateService accountingExportService = this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        switch (pType) {
        case "AccountingExportTemplateTxtCSV":
            Iterable<AccountingExportTemplateTxtCSV> templates = accountingExportService.getByType(AccountingExportTemplateTxtCSV.class);
            return ok(Json.toJson(templates));
        case "AccountingExportTemplateSageOMC":
            Iterable<AccountingExportTemplateSageOMC> templatesOMC = accountingExportService.getByType(AccountingExportTemplateSageOMC.class);
            return ok(Json.toJson(templatesOMC));
        case "AccountingExportTemplateScript":
            Iterable<AccountingExportTemplateScript> templatesScript = accountingExportService.getByType(AccountingExportTemplateScript.class);
            return ok(Json.toJson(templatesScript));
        // This branch creates a second service instance instead of reusing
        // accountingExportService; both are bound to the same context.
        default:
            // Should not go here
            return ok(Json.toJson(this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
        }
    }

    /**
     * Returns every export template, whatever its subtype, as one JSON array.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAllExportTemplates(Http.Request request) {
        return ok(Json.toJson(this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
    }

    /**
     * Asynchronously fetches extra information for an export template and buyer; a null result
     * gives an empty 500. thenApply maps the result on whichever thread completes the service's
     * stage.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public CompletionStage<Result> getExportTemplateInformation(Http.Request request, String pID, String buyerID) {
        return this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAdditionnalInformation(pID, buyerID).thenApply(t -> {
            if (t != null) {
                return ok(Json.toJson(t));
            } else {
                return internalServerError();
            }
        });
    }

    /**
     * Same as getExportTemplateByIdAndOutput with file output off, so the template comes back as
     * inline JSON.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getExportTemplateById(Http.Request request, String pID) throws IOException {
        return getExportTemplateByIdAndOutput(request, pID, false);
    }

    /**
     * Looks up an export template by id and returns it as JSON, or writes it to a temporary
     * ".caep" file sent as a download that importExportTemplate can read back; an unknown id gives
     * an empty 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getExportTemplateByIdAndOutput(Http.Request request, String pID, boolean pOutputFile) throws IOException {
        AccountingExportTemplate template = this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getByID(pID);

        if (template != null) {
            if (pOutputFile) {
                File tempExport = OBFileUtil.createFileInTempFolder(template.getName(), ".caep");

                FileUtils.write(tempExport, Json.toJson(template).toString(), Charset.defaultCharset());

                return ok(tempExport).as("application/octet-stream").withHeader("Content-disposition", "attachment; filename=" + template.getName()).withHeader("fileName", template.getName())
                        .withHeader("Access-Control-Expose-Headers", "Content-disposition, Content-Length, fileName, Access-Control-Expose-Headers, content-type");
            } else {
                return ok(Json.toJson(template));
            }
        } else {
            return internalServerError();
        }
    }

    /**
     * Returns the number of unexported entries for one buyer as plain decimal text, not JSON. A
     * null id object or one without an ObjectId gives 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getNbUnexportedEntriesFromBuyer(Http.Request request, OBObjectID buyerID) {
        if (buyerID != null && buyerID.getObjectId() != null) {
            return ok(Long.toString(this.accountEntryServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getNbUnexportedEntriesByBuyer(buyerID.getObjectId())));
        } else {
            return internalServerError("Bad buyer id");
        }
    }

    /**
     * Returns unexported-entry counts grouped by buyer as JSON.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getNbUnexportedEntries(Http.Request request) {
        return ok(Json.toJson(this.accountEntryServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getNbUnexportedEntriesSortByBuyer()));
    }

    /**
     * Deletes an export template through the service, which also receives the user; any exception
     * gives a 500 naming the id.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteExportTemplate(Http.Request request, String id) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        try {
            this.accountingExportServiceFactory.create(hostContext).deleteTemplate(id, user);
            return ok("");
        } catch (Exception e) {
            return internalServerError("can't delete export template: " + id);
        }
    }

    /**
     * Marks an export template as the default through the export DAO; it works like
     * changeImportTemplateDefault, with the whole body inside a try that turns any exception into
     * 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result changeExportTemplateDefault(Http.Request request) {
        try {
            JsonNode json = request.body().asJson();
            if (json == null) {
                return badRequest("Expecting Json data");
            }
            if (json.get("id") != null && !"".equals(json.get("id").asText())) {

                String id = json.get("id").asText();
                if (this.accountingTemplateExportDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).changeTemplateUsed(id)) {
                    return ok(id);
                }
                return internalServerError("can't change default export template");

            } else {
                return badRequest("Missing parameter [id]");
            }
        } catch (Exception e) {
            return internalServerError("can't change default export template");
        }
    }

    /**
     * Returns the default export template, or 200 with an empty body when there is none.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getDefaultExportTemplate(Http.Request request) {
        AccountingExportTemplate templates = this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDefaultExportTemplate();

        if (templates != null) {
            return ok(Json.toJson(templates));
        }
        return ok("");
    }

    /**
     * Imports an export template from one uploaded ".caep" file holding the JSON written by
     * getExportTemplateByIdAndOutput. The file is read in the default charset, parsed and saved
     * with no buyer list; the reply carries the new id.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result importExportTemplate(Http.Request request) throws IOException {

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();

        // Exactly one file is accepted; zero or several give 400.
        if (body.getFiles() != null && body.getFiles().size() == 1) {

            if (body.getFiles() == null || body.getFiles().isEmpty() || body.getFiles().get(0) == null || body.getFiles().get(0).getRef() == null) {
                return internalServerError();
            }

            String fileContent = FileUtils.readFileToString(body.getFiles().get(0).getRef().path().toFile(), Charset.defaultCharset());
            if (fileContent != null) {
                OBUser user = request.attrs().get(OBAttrs.USER);
                AccountingExportTemplate exportTemplate = Json.fromJson(Json.parse(fileContent), AccountingExportTemplate.class);
                if (exportTemplate != null) {
                    // The downloaded JSON still holds the id and default flag of the template it
                    // came from; both are reset before saving.
                    exportTemplate.setId(null);
                    exportTemplate.setTemplateDefault(false);
                    this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(exportTemplate, null, user);
                    return ok(exportTemplate.getIdString());
                }
            }

            return internalServerError();
        } else {
            return badRequest("Should have caep file");
        }
    }

    /**
     * Imports an import template from one uploaded ".caip" file holding the JSON written by
     * getImportTemplateByIdAndOutput. The id and default flag are reset before saving, as for
     * export templates.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result importImportTemplate(Http.Request request) throws IOException {

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();

        if (body.getFiles() != null && body.getFiles().size() == 1) {

            if (body.getFiles() == null || body.getFiles().isEmpty() || body.getFiles().get(0) == null || body.getFiles().get(0).getRef() == null) {
                return internalServerError();
            }

            String fileContent = FileUtils.readFileToString(body.getFiles().get(0).getRef().path().toFile(), Charset.defaultCharset());
            if (fileContent != null) {
                OBUser user = request.attrs().get(OBAttrs.USER);
                AccountsTemplateImport importTemplate = Json.fromJson(Json.parse(fileContent), AccountsTemplateImport.class);
                if (importTemplate != null) {
                    importTemplate.setId(null);
                    importTemplate.setTemplateDefault(false);
                    this.accountingImportTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(importTemplate, user);
                    return ok(importTemplate.getIdString());
                }
            }

            return internalServerError();
        } else {
            return badRequest("Should have caip file");
        }
    }

    /**
     * Saves an export template from "templateExport" together with an optional "buyerIDs" string
     * array, and returns the id read after save.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editExportTemplate(Http.Request request) {

        AccountingExportTemplate wsObject;
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("templateExport") != null && !json.get("templateExport").toString().isEmpty()) {
            wsObject = Json.fromJson(json.get("templateExport"), AccountingExportTemplate.class);
            String[] buyerID = null;

            if (json.get("buyerIDs") != null && !json.get("buyerIDs").toString().isEmpty()) {
                buyerID = Json.fromJson(json.get("buyerIDs"), String[].class);
            }
            OBUser user = request.attrs().get(OBAttrs.USER);
            this.accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(wsObject, buyerID, user);
            return ok(wsObject.getIdString());
        } else {
            return badRequest("Missing parameter [templateExport]");
        }
    }

    /**
     * Lists the charsets the JVM supports, keyed by canonical name; Charset.availableCharsets
     * returns them sorted by that name.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getEncodagesToExport(Http.Request request) {

        return ok(Json.toJson(Charset.availableCharsets()));
    }

    /**
     * Builds the list of variables an export template can bind. The template loader supplies
     * common and accounting-environment variables, then come non-system display columns from each
     * accounting type configuration, then a fixed set of built-in variables.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getVariablesToBind(Http.Request request) {

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        ITemplateLoader templateLoader = this.templateLoaderFactory.create(hostContext);
        // The loader's list is changed in place by addAll and add, so getCommonVariablesToExport
        // must return a mutable list.
        List<ExportVariableModel> finalList = templateLoader.getCommonVariablesToExport();
        finalList.addAll(templateLoader.getAccountingEnvironmentVariables());
        // add variables of the configuration
        GeneralAccountingConfiguration generalAccountingConfiguration = this.accountingConfigurationServiceFactory.create(hostContext).getConfig();

        if (generalAccountingConfiguration != null && generalAccountingConfiguration.getAccountingTypeConfigs() != null) {
            generalAccountingConfiguration.getAccountingTypeConfigs().forEach(accountingTypeConfig -> {

                // Each level of the configuration may be null; a null at any level skips that type
                // configuration instead of failing.
                if (accountingTypeConfig != null && accountingTypeConfig.getColumnsToDisplay() != null && accountingTypeConfig.getColumnsToDisplay().getColumnToDisplays() != null) {
                    accountingTypeConfig.getColumnsToDisplay().getColumnToDisplays().stream().filter(Objects::nonNull).filter(columnToDisplay -> !columnToDisplay.getIsSystem() && columnToDisplay.getKey() != null)
                            .forEach(col -> {
                                // A column is added only if no variable with the same idToBind
                                // exists yet. The list grows as columns are added, so a key shared
                                // by two type configurations appears once. Example: keys "REF" and
                                // "REF" give a single ENTRY variable "REF".
                                if (finalList.stream().noneMatch(f -> f.getIdToBind().equals(col.getKey()))) {
                                    // Column variables use the column key both as id and as
                                    // binding and the column title as label, all in the ENTRY
                                    // context.
                                    finalList.add(new ExportVariableModel(col.getKey(), col.getTitle(), col.getKey(), ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
                                }
                            });
                }
            });
        }

        // Built-in variables use the same text as id and binding and an empty title; the export
        // date is bundle-level and the rest from here to the account block are entry-level.
        finalList.add(new ExportVariableModel("EXPORT_DATE_VARIABLE", "", "EXPORT_DATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.BUNDLE));
        finalList.add(new ExportVariableModel("ENTRY_DATE_VARIABLE", "", "ENTRY_DATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("DEBIT_VARIABLE", "", "DEBIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("CREDIT_VARIABLE", "", "CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("VAT_RATE_VARIABLE", "", "VAT_RATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("DEBIT_OR_CREDIT_VARIABLE", "", "DEBIT_OR_CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("LABEL_VARIABLE", "", "LABEL_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("ACCOUNT_VARIABLE", "", "ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("DOCUMENT_PERSONAL_ACCOUNT_NUMBER", "", "DOCUMENT_PERSONAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("DOCUMENT_GENERAL_ACCOUNT_NUMBER", "", "DOCUMENT_GENERAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", "", "PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("PERSONAL_ACCOUNT_VARIABLE", "", "PERSONAL_ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("LABEL_DEBIT_CREDIT_VARIABLE", "", "LABEL_DEBIT_CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        // Account-level variables, resolved per account rather than per entry line.
        finalList.add(new ExportVariableModel("ACCOUNT_NUMBER", "", "ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
        finalList.add(new ExportVariableModel("ACCOUNT_LABEL", "", "ACCOUNT_LABEL", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
        finalList.add(new ExportVariableModel("ACCOUNT_ADDITIONAL_INFORMATION", "", "ACCOUNT_ADDITIONAL_INFORMATION", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
        finalList.add(new ExportVariableModel("PERSONAL_ACCOUNT_NUMBER", "", "PERSONAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
        // Analytical-breakdown variables, resolved per breakdown row of a line.
        finalList.add(new ExportVariableModel("ANALYTIC_AMOUNT", "", "ANALYTIC_AMOUNT", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
        finalList.add(new ExportVariableModel("ANALYTIC_PERCENT", "", "ANALYTIC_PERCENT", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
        finalList.add(new ExportVariableModel("ANALYTIC_PLAN_CODE", "", "ANALYTIC_PLAN_CODE", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
        finalList.add(new ExportVariableModel("ANALYTIC_PLAN_NAME", "", "ANALYTIC_PLAN_NAME", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
        finalList.add(new ExportVariableModel("ANALYTIC_SECTION_CODE", "", "ANALYTIC_SECTION_CODE", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
        finalList.add(new ExportVariableModel("ANALYTIC_SECTION_NAME", "", "ANALYTIC_SECTION_NAME", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
        finalList.add(new ExportVariableModel("ANALYTIC_SECTION_GROUP_NAME", "", "ANALYTIC_SECTION_GROUP_NAME", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
        // Entry-level line-numbering and unit-line variables close the list.
        finalList.add(new ExportVariableModel("LINE_NUMBER_IN_ENTRY", "", "LINE_NUMBER_IN_ENTRY", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("LINE_NUMBER_OF_CHARGE", "", "LINE_NUMBER_OF_CHARGE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("LINE_NUMBER_OF_THIRDPART", "", "LINE_NUMBER_OF_THIRDPART", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("LINE_NUMBER_OF_VAT", "", "LINE_NUMBER_OF_VAT", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("VAT_UNIT_LINE", "", "VAT_UNIT_LINE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("CHARGE_UNIT_LINE", "", "CHARGE_UNIT_LINE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        finalList.add(new ExportVariableModel("PERSONAL_UNIT_LINE", "", "PERSONAL_UNIT_LINE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));

        return ok(Json.toJson(finalList));

    }

    /**
     * Returns the label variables the account service reports for the given ledger type id.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getLabelVariables(Http.Request request, String pLedgerTypeID) {

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        return ok(Json.toJson(this.accountServiceFactory.create(hostContext).getLabelVariables(pLedgerTypeID)));
    }

    /**
     * Returns the column variables the account service reports for the given document type id.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getColumnVariables(Http.Request request, String pDocTypeID) {

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        return ok(Json.toJson(this.accountServiceFactory.create(hostContext).getColumnVariables(pDocTypeID)));
    }

    /**
     * Generates account entries for a document from template parts. "idDocument" and
     * "templateAEParts" must be present, and "infos" is optional. Absent third party, buyer and
     * parent template become null. A null parts array or a null generated list gives 200 with an
     * empty body, not an error.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result generateAccountEntry(Http.Request request) {
        FlatDocumentIndexes flatDoc;

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) {
            return badRequest("Missing parameter [idDocument]");

        } else if (json.get("templateAEParts") == null || json.get("templateAEParts").toString().isEmpty()) {
            return badRequest("Missing parameter [templateAEParts]");
        }
        flatDoc = null;
        // When present, the index infos are wrapped in a FlatDocumentIndexes; otherwise the
        // builder receives null.
        if (!(json.get("infos") == null || json.get("infos").toString().isEmpty())) {
            AIndexInfo[] tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));

        }

        // textValue gives null for a non-string idDocument, even though the presence check above
        // passed.
        String idDocument = json.get("idDocument").textValue();
        TemplateAEPart[] templateAEParts = Json.fromJson(json.get("templateAEParts"), TemplateAEPart[].class);
        String thirdPartID = (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) ? null : json.get("thirdPartID").textValue();
        String buyerID = (json.get("buyerID") == null || json.get("buyerID").toString().isEmpty()) ? null : json.get("buyerID").textValue();
        String parentTemplateID = (json.get("parentTemplateID") == null || json.get("parentTemplateID").toString().isEmpty()) ? null : json.get("parentTemplateID").textValue();

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);

        IAccountEntryBuilderService accountEntryBuilderService = this.accountEntryBuilderServiceFactory.create(hostContext);

        if (templateAEParts != null) {
            // build gathers the context into AEBuilderParams, and generateAccountEntry turns those
            // params into entries, so the two calls must run in this order.
            AEBuilderParams aeBuilderParams = accountEntryBuilderService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, Lists.newArrayList(templateAEParts), user);
            List<AccountEntry> accountEntry = accountEntryBuilderService.generateAccountEntry(aeBuilderParams);

            if (accountEntry != null) {
                return ok(Json.toJson(accountEntry));
            }
        }
        return ok("");
    }

    /**
     * Computes an entry label from a format for one document. "idDocument", "parentTemplateID" and
     * "ledger" must be present, in that order. Params are built without template parts, and a null
     * label is sent as an empty string.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getLabelFromFormat(Http.Request request) {
        FlatDocumentIndexes flatDoc;

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) {
            return badRequest("Missing parameter [idDocument]");

        } else if (json.get("parentTemplateID") == null || json.get("parentTemplateID").toString().isEmpty()) {
            return badRequest("Missing parameter [parentTemplateID]");
        } else if (json.get("ledger") == null || json.get("ledger").toString().isEmpty()) {
            return badRequest("Missing parameter [ledger]");
        }

        String idDocument = json.get("idDocument").textValue();
        String parentTemplateID = json.get("parentTemplateID").textValue();
        Ledger ledger = Json.fromJson(json.get("ledger"), Ledger.class);
        String templateAEPartID = json.get("templateAEPartID") == null || json.get("templateAEPartID").toString().isEmpty() ? null : json.get("templateAEPartID").textValue();

        String buyerID = (json.get("buyerID") == null || json.get("buyerID").toString().isEmpty()) ? null : json.get("buyerID").textValue();
        String thirdPartID = (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) ? null : json.get("thirdPartID").textValue();

        String currentIndexID = (json.get("currentIndexID") == null || json.get("currentIndexID").toString().isEmpty()) ? null : json.get("currentIndexID").textValue();
        // Example: absent gives 1; {"currentIndexIDUnit":"3"} gives 3 because asInt parses numeric
        // text; {"currentIndexIDUnit":"x"} gives 0.
        int currentIndexIDUnit = (json.get("currentIndexIDUnit") == null || json.get("currentIndexIDUnit").toString().isEmpty()) ? 1 : json.get("currentIndexIDUnit").asInt();

        // True only when the field is present and asBoolean reads it as true; an absent field is
        // false.
        boolean isDiscountRateGeneration = !(json.get("isDiscountRateGeneration") == null || json.get("isDiscountRateGeneration").toString().isEmpty()) && json.get("isDiscountRateGeneration").asBoolean();

        flatDoc = null;
        if (!(json.get("infos") == null || json.get("infos").toString().isEmpty())) {
            AIndexInfo[] tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));

        }

        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IAccountEntryBuilderService accountEntryBuilderService = this.accountEntryBuilderServiceFactory.create(hostContext);

        // Template parts are null here because only the label is needed, not full entry
        // generation.
        AEBuilderParams aeBuilderParams = accountEntryBuilderService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, null, user);
        String label = accountEntryBuilderService.getLabelFromFormat(aeBuilderParams, ledger, templateAEPartID, currentIndexID, currentIndexIDUnit, isDiscountRateGeneration);
        return ok(Objects.requireNonNullElse(label, ""));

    }

    /**
     * Applies the automatic analytical breakdown to one account entry line. Only
     * "accountEntryLine" must be present; the document id and the other ids are optional here,
     * unlike the label and generation actions.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result autoApplyAnalyticalBreakDown(Http.Request request) {

        FlatDocumentIndexes flatDoc;

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("accountEntryLine") == null || json.get("accountEntryLine").toString().isEmpty()) {
            return badRequest("Missing parameter [accountEntryLine]");

        }
        flatDoc = null;
        if (!(json.get("infos") == null || json.get("infos").toString().isEmpty())) {
            AIndexInfo[] tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));

        }

        AccountEntryLine accountEntryLine = Json.fromJson(json.get("accountEntryLine"), AccountEntryLine.class);

        String thirdPartID = (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) ? null : json.get("thirdPartID").textValue();
        String buyerID = (json.get("buyerID") == null || json.get("buyerID").toString().isEmpty()) ? null : json.get("buyerID").textValue();
        String parentTemplateID = (json.get("parentTemplateID") == null || json.get("parentTemplateID").toString().isEmpty()) ? null : json.get("parentTemplateID").textValue();

        String idDocument = (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) ? null : json.get("idDocument").textValue();

        // A line node that deserialises to null gives 400 before any service is created.
        if (accountEntryLine == null) {
            return badRequest("cannot ventilate null account entry line");
        }
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IAccountEntryBuilderService accountEntryBuilderService = this.accountEntryBuilderServiceFactory.create(hostContext);

        AEBuilderParams aeBuilderParams = accountEntryBuilderService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, null, user);

        accountEntryBuilderService.autoApplyAnalyticalBreakdown(aeBuilderParams, accountEntryLine);

        // Replies with the same line object passed to the service, so the response carries
        // whatever the service changed on it.
        return ok(Json.toJson(accountEntryLine));

    }

    /**
     * Returns the account additional-information identifier reported by the account service.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAccountAdditionalInformationID(Http.Request request) {

        return ok(Json.toJson(this.accountServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAccountAdditionalInformationID()));
    }

    /**
     * Takes one uploaded FEC file and a buyer form field and hands the file to the template
     * builder for analysis with an override flag, the user and the session id. The reply is 200 as
     * soon as sendAnalyseFECFile returns.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result analyzeFECFile(Http.Request request) throws OBAlreadyProcessingException {

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();

        if (body.getFiles() != null && body.getFiles().size() == 1) {
            Map<String, String[]> params = body.asFormUrlEncoded();
            // asFormUrlEncoded gives the multipart data fields; a missing map, key or value array
            // gives 400.
            if (params == null || !params.containsKey(BUYER_FORM_KEY) || params.get(BUYER_FORM_KEY) == null) {
                return badRequest("Missing [buyer] parameter");
            }

            // Only the first value of the buyer field is used.
            String buyerID = params.get(BUYER_FORM_KEY)[0];
            if (buyerID == null) {
                return badRequest("Invalid Buyer ID");
            }

            // Example: overrideTemplate=1 or TRUE gives true; yes, 0 or an absent field gives
            // false.
            boolean overrideTemplate = params.containsKey("overrideTemplate") && params.get("overrideTemplate") != null && params.get("overrideTemplate").length > 0
                    && (params.get("overrideTemplate")[0].equals("1") || params.get("overrideTemplate")[0].equalsIgnoreCase(Boolean.toString(Boolean.TRUE)));

            // The size check above allows only one file, so this loop runs once; a part without a
            // temporary file is skipped and the reply is still 200.
            for (Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart : body.getFiles()) {
                if (filePart.getRef() != null) {
                    // keep only the base name so the client cannot choose the target directory
                    File newName = filePart.getRef().path().resolveSibling(FilenameUtils.getName(filePart.getFilename())).toFile();
                    // copyTo with replace true overwrites any earlier file of the same name in
                    // that temporary directory.
                    filePart.getRef().copyTo(newName, true);
                    this.templateAEBuilderServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                            .sendAnalyseFECFile(newName, buyerID, overrideTemplate, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));
                }
            }

            return ok();
        } else {
            return badRequest("Should have one file in request");
        }
    }

    /**
     * Prepares an account import for one buyer and import template without uploading a file. Both
     * form fields are required. The parameter is built with the delete flag false, and the
     * service's preparation result is returned as JSON.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result prepareImportAccount(Http.Request request) throws OBException {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        Map<String, String[]> params = body.asFormUrlEncoded();
        if (params != null) {

            if (!params.containsKey(BUYER_FORM_KEY) || params.get(BUYER_FORM_KEY) == null || params.get(BUYER_FORM_KEY)[0] == null) {
                return badRequest("Missing [buyer] parameter");
            }

            if (!params.containsKey("importTemplate") || params.get("importTemplate") == null || params.get("importTemplate")[0] == null) {
                return badRequest("Missing [importTemplate] parameter");
            }

            String buyerID = params.get(BUYER_FORM_KEY)[0];
            String importTemplateID = params.get("importTemplate")[0];

            AccountingImportParameter importParameter = new AccountingImportParameter(user, sessionID, Collections.singletonList(buyerID), importTemplateID, false);

            // The buyer is looked up and passed to the service as returned, without a null check
            // here.
            Buyer buyer = this.buyerServiceFactory.create(context).getBuyerByID(buyerID);

            return ok(Json.toJson(this.accountingImportServiceFactory.create(context).prepareImportAccounts(importParameter, buyer)));

        } else {
            return badRequest("Missing parameters");
        }
    }

    /**
     * Starts an account import from form fields and an optional uploaded file. "buyer" and
     * "importTemplate" are required. The delete flag, TXT import type and per-type file paths are
     * optional. The reply is 200 as soon as startImportAccounts returns, with no import result in
     * the body.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result importAccount(Http.Request request) throws IOException, OBException {

        File importFile = null;
        boolean deleteAccountsBeforeImport = false;
        AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE importType = null;

        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        Map<String, String[]> params = body.asFormUrlEncoded();
        if (params != null) {

            if (!params.containsKey(BUYER_FORM_KEY) || params.get(BUYER_FORM_KEY) == null || params.get(BUYER_FORM_KEY)[0] == null) {
                return badRequest("Missing [buyer] parameter");
            }

            if (!params.containsKey("importTemplate") || params.get("importTemplate") == null || params.get("importTemplate")[0] == null) {
                return badRequest("Missing [importTemplate] parameter");
            }
            // Only the first uploaded file is used; without a file importFile stays null and is
            // passed on as null.
            if (body.getFiles() != null && !body.getFiles().isEmpty()) {
                Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = body.getFiles().get(0);
                String fullFileName = filePart.getFilename();

                // Example: domain "d1" and upload "plan.csv" give name "d1_importAccount" and
                // extension ".csv"; an upload with no extension gives just ".".
                String extension = "." + FilenameUtils.getExtension(fullFileName);
                String fileName = context.getDomain() + "_importAccount";
                importFile = OBFileUtil.createFileInTempFolder(fileName, extension);
                filePart.getRef().copyTo(importFile, true);

            }

            String buyerID = params.get(BUYER_FORM_KEY)[0];
            String importTemplateID = params.get("importTemplate")[0];
            Map<AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE, String> importFilesPath = new HashMap<>();

            if (params.containsKey("deleteAccountsBeforeImport") && params.get("deleteAccountsBeforeImport") != null && params.get("deleteAccountsBeforeImport")[0] != null) {
                // True only for "true" or "1", case-insensitive; any other value leaves it false.
                deleteAccountsBeforeImport = params.get("deleteAccountsBeforeImport")[0].equalsIgnoreCase("true") || params.get("deleteAccountsBeforeImport")[0].equalsIgnoreCase("1");
            }

            if (params.containsKey("importType") && params.get("importType") != null && params.get("importType")[0] != null) {
                // The value must exactly match a TXT_IMPORT_TYPE constant name; nothing here
                // catches a mismatch.
                importType = AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE.valueOf(params.get("importType")[0]);
            }

            // The map gets an entry only for the path fields actually sent, so it may hold
            // Account, Analytical, both or neither.
            if (params.containsKey("importFilesPathAccount") && params.get("importFilesPathAccount") != null && params.get("importFilesPathAccount")[0] != null) {
                importFilesPath.put(AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE.Account, params.get("importFilesPathAccount")[0]);
            }
            if (params.containsKey("importFilesPathAnalytical") && params.get("importFilesPathAnalytical") != null && params.get("importFilesPathAnalytical")[0] != null) {
                importFilesPath.put(AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE.Analytical, params.get("importFilesPathAnalytical")[0]);
            }

            // The buyer goes in as a one-element immutable list, so this action always imports for
            // a single buyer.
            AccountingImportParameter importParameter = new AccountingImportParameter(user, sessionID, Collections.singletonList(buyerID), importTemplateID, deleteAccountsBeforeImport, importFile,
                    importType, importFilesPath, false);

            this.accountingImportServiceFactory.create(context).startImportAccounts(importParameter);

            return ok();
        } else {
            return badRequest("Missing parameters");
        }
    }
}
