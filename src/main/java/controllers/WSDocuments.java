/*
 * Exposes document operations as HTTP endpoints: upload with checksum checks, serving page
 * previews and source files, page rotation, split and merge, reinterpretation, deletion to trash,
 * export and handling of documents in error. Every endpoint reads the per-request HostContext (and
 * often the user and session ID) from request attributes and passes it to an injected factory,
 * which builds a service or DAO bound to that context for the length of the call. Uploads flow
 * from sendDocuments or sendDocumentsManual, which validate the form and buyer and build an
 * InputWay, through handleFileUpload and getFilesFromRequestAndStartAbsorption, which copy, verify
 * and queue each file. Preview serving falls back in turn from a stored page image, to a thumbnail
 * generated by the capture actor, to the DMS copy. Asynchronous endpoints return CompletionStage
 * results built from service futures or from an actor ask.
 */
package controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.DataUtil;
import com.drarotro.common.utils.crypto.CryptoUtil;
import com.drarotro.common.utils.crypto.SupportedDigestAlgo;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorDocumentsCommand;
import com.drarotro.easycapture.core.actors.context.interpret.InterpretOrchestratorSingleDocumentResponse;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.command.PDFProcessOneThumbnailCommand;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.detector.OBDetectorManager;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacade;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.input.OBProductInputWay;
import com.drarotro.easycapture.core.input.ProductIWType;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.APPLICATION_PART;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentEditionService;
import com.drarotro.easycapture.core.services.document.IDocumentEditionServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentErrorDeleteService;
import com.drarotro.easycapture.core.services.document.IDocumentErrorDeleteServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentErrorService;
import com.drarotro.easycapture.core.services.document.IDocumentErrorServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentService;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionService;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitter;
import com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitterFactory;
import com.drarotro.module.pdf.ImgFormat;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;
import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.Scheduler;
import org.apache.pekko.actor.typed.javadsl.AskPattern;
import org.apache.pekko.japi.function.Function;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * One instance serves every request, so all fields are final injected references and any
 * per-request state travels through request attributes and local variables.
 */
@Singleton
public class WSDocuments extends Controller {
	private final OBLogger logger;

	/**
	 * Form field read by both upload endpoints; sendDocuments uses every value it carries,
	 * sendDocumentsManual only the first.
	 */
	private static final String BUYER_FORM_KEY = "buyer";
	/**
	 * Each factory below is called once per request with that request's HostContext, because the
	 * DAO or service it yields is tied to that context.
	 */
	private final DocumentBeanDaoFactory documentBeanDaoFactory;
	private final DocumentFileDaoFactory documentFileDaoFactory;
	private final DocumentImageDaoFactory documentImageDaoFactory;
	private final IDMSServiceFactory dmsServiceFactory;
	private final IDocumentEditionServiceFactory documentEditionServiceFactory;
	private final IDocumentErrorServiceFactory documentErrorServiceFactory;
	private final IDocumentErrorDeleteServiceFactory documentErrorDeleteServiceFactory;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final IDocumentBeanServiceFactory documentBeanServiceFactory;
	private final IDocumentServiceFactory documentServiceFactory;
	/**
	 * Target of two kinds of message: a tell of InterpretOrchestratorDocumentsCommand in
	 * reinterpretDocument, and an ask of PDFProcessOneThumbnailCommand in getPreviewOfDocument.
	 */
	private final ActorRef<OBCommand> captureActorSystem;
	/**
	 * Needed by AskPattern.ask to schedule the two-minute timeout of the thumbnail request.
	 */
	private final Scheduler akkaScheduler;
	/**
	 * Builds the absorption service that receives each accepted uploaded file, for both the
	 * product and the direct upload endpoints.
	 */
	private final IDirectUploadAbsorptionServiceFactory manualAbsorptionServiceFactory;
	private final IInvoiceWorkflowFacadeFactory invoiceWorkflowFacadeFactory;
	private final ISmartSplitterFactory smartSplitterFactory;

	/**
	 * Guice supplies factories rather than ready services because the HostContext a service needs
	 * is known only once a request arrives.
	 */
	@Inject
	public WSDocuments(DocumentFileDaoFactory pDocumentFileDaoFactory,
			DocumentBeanDaoFactory pDocumentBeanDaoFactory,
			DocumentImageDaoFactory pDocumentImageDaoFactory,
			IDocumentEditionServiceFactory pDocumentEditionServiceFactory,
			IDMSServiceFactory pIDMSServiceFactory,
			IDocumentErrorServiceFactory pIDocumentErrorServiceFactory,
			IBuyerServiceFactory pBuyerServiceFactory,
			IDocumentBeanServiceFactory pIDocumentBeanServiceFactory,
			IDocumentServiceFactory pIDocumentServiceFactory,
			ActorRef<OBCommand> captureActorSystem,
			Scheduler pAkkaScheduler,
			IDirectUploadAbsorptionServiceFactory pManualAbsorptionServiceFactory,
			IInvoiceWorkflowFacadeFactory pIInvoiceWorkflowFacadeFactory,
					  ISmartSplitterFactory smartSplitterFactory,
					  IDocumentErrorDeleteServiceFactory documentErrorDeleteServiceFactory) {
		this.documentFileDaoFactory = pDocumentFileDaoFactory;
		this.documentEditionServiceFactory = pDocumentEditionServiceFactory;
		this.documentBeanDaoFactory = pDocumentBeanDaoFactory;
		this.documentImageDaoFactory = pDocumentImageDaoFactory;
		this.dmsServiceFactory = pIDMSServiceFactory;
		this.documentErrorServiceFactory = pIDocumentErrorServiceFactory;
		this.buyerServiceFactory = pBuyerServiceFactory;
		this.documentBeanServiceFactory = pIDocumentBeanServiceFactory;
		this.documentServiceFactory = pIDocumentServiceFactory;
		this.captureActorSystem = captureActorSystem;
		this.akkaScheduler = pAkkaScheduler;
		this.manualAbsorptionServiceFactory = pManualAbsorptionServiceFactory;
		this.invoiceWorkflowFacadeFactory = pIInvoiceWorkflowFacadeFactory;
		this.smartSplitterFactory = smartSplitterFactory;
		this.documentErrorDeleteServiceFactory = documentErrorDeleteServiceFactory;

		// The logger is created here rather than injected; the info calls that take a HostContext
		// or a "[{}]" domain prefix tie each line to a host.
		this.logger = new OBLogger(WSDocuments.class);
	}

	/**
	 * Rotate the pages of the PDF given in the request
	 *
	 * @param request
	 *            HTTP request containing
	 *            <p>
	 *            <li>idDocument : IdString of the bean
	 *            <li>rotations : {key: page number, value: rotation} - pages to rotate
	 * @return HTTP OK / INTERNAL_SERVER_ERROR / BAD_REQUEST
	 * @throws Exception
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result rotateDocumentPage(Http.Request request) throws Exception {

		// Play yields null here when the body is not JSON, which is answered with 400 before any
		// field is read.
		JsonNode json = request.body().asJson();
		if (json == null)
			return badRequest("Expecting Json data");
		// idDocument is later read with textValue, which Jackson gives as null for a non-text
		// node, so only the key's presence is enforced here.
		if (json.get("idDocument") == null || "".equals(json.get("idDocument").toString()))
			return badRequest("Missing parameter [idDocument]");
		if (json.get("rotations") == null || "".equals(json.get("rotations").toString()))
			return badRequest("Missing parameter [rotations]");

		String idDocument = json.get("idDocument").textValue();
		// Jackson turns the JSON object's string keys into Integer keys, so {"0":90,"2":180}
		// becomes {0→90, 2→180}; a key or value that is not an integer raises an exception that
		// leaves the method.
		HashMap<Integer, Integer> rotations = new ObjectMapper().readValue(json.get("rotations").toString(),
				new TypeReference<HashMap<Integer, Integer>>() {
				});

		// The edition service receives the user and session ID along with the page map; its
		// boolean result alone chooses between 200 and 500.
		if (documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.rotatePDFPage(idDocument, rotations, request.attrs().get(OBAttrs.USER),
						request.attrs().get(OBAttrs.SESSION_ID)))
			return ok();

		return internalServerError("Impossible to rotate document bean: " + idDocument);
	}

	/**
	 * Serve the preview image of a page of the file specified by the document id
	 *
	 * @param request
	 *            Contains OB_CONTEXT attribute
	 * @param id
	 *            DocumentBean document ID
	 * @param page
	 *            Number of wished page (begin at 0)
	 * @return HTTP Response with the image of the page (if no error) => OK(200) =>
	 *         INTERNAL_SERVER_ERROR(500)
	 * @throws Exception
	 */
	@OBAuthentication
	public CompletionStage<Result> getPreviewOfDocument(Http.Request request, String id, String page,
			Optional<Boolean> base64) throws Exception {
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// Stays null when no source for the image can be found, which ends in a 500 with no body.
		CompletionStage<DocumentFile> result = null;
		DocumentBean bean = documentBeanDaoFactory.create(obContext).getByIdWithoutRPages(id);
		DocumentImageDao documentImageDao = documentImageDaoFactory.create(obContext);

		// A non-numeric page throws NumberFormatException; only the upper bound is compared, so
		// with nbPage 3 page "3" gives 500 while "2" proceeds.
		int intPage = Integer.parseInt(page);
		if (bean != null && intPage < bean.getNbPage()) {
			// First choice: a page image already stored for this file ID and page index.
			DocumentFile docFile = documentImageDao.getById(bean.getFileId(), intPage);

			if (docFile != null && docFile.getContent() != null)
				result = CompletableFuture.completedFuture(docFile);
			else {
				// Second choice: regenerate the thumbnail from the source file, only if that file
				// can be found on disk.
				File documentFile = documentBeanServiceFactory.create(obContext).getFileById(bean.getFileId());
				if (documentFile != null && documentFile.exists()) {
					// Asks the capture actor to render this one page as JPG at the host's
					// configured DPI and waits at most two minutes; the reply value is discarded
					// and the image is read again from documentImageDao once the ask completes,
					// while a timeout completes the stage exceptionally.
					result = AskPattern
							.ask(captureActorSystem,
									(Function<ActorRef<OBCommand>, OBCommand> & Serializable) replyTo ->
											new PDFProcessOneThumbnailCommand(obContext, HeavyTaskPriority.NORMAL, bean, ImgFormat.JPG,
													obContext.getHostConfiguration().getPdfToImageTiffDpi(), intPage, replyTo, true, documentFile),
									Duration.ofMinutes(2), akkaScheduler)
							.thenApply(t -> documentImageDao.getById(bean.getFileId(), intPage));
				} else if (bean.getDocumentOutputs() != null) {
					// Third choice, taken only when the source file is absent and the bean lists
					// document outputs: fetch the page image from DMS storage.
					IDMSService dmsService = dmsServiceFactory.create(obContext);
					logger.info(obContext, "Try to recreate thumbnails of fileID page " + page + " : " + bean.getFileId() + " from DMS Storage");
					result = dmsService.getPageImg(bean, page);
				}

			}

			// Whichever source was used, the stage is mapped to an HTTP result here; base64 absent
			// means a raw binary response.
			if (result != null) {
				return result.thenApply(doc -> {
					// A null document or content falls through to the 500 after the try block, and
					// an exception from getFileResult is logged and also answered with 500.
					try {
						if (doc != null && doc.getContent() != null)
							return OBFileUtil.getFileResult(doc.getContent(), doc.getFilename(), doc.getContentType(), doc.getFileSize(), base64.orElse(false));
						else
							logger.error(obContext, "Can't get the file of the document: " + id + " in the database");
					} catch (Exception e) {
						logger.error(obContext, "Can't get the file of the document: " + id + " in the database", e);
						return internalServerError("can't serve file of document " + id);
					}
					return internalServerError("can't serve file of document " + id);
				});
			} else {
				// Reached when none of the three sources applies, for example the source file is
				// missing and the bean has no document outputs.
				return CompletableFuture.completedFuture(internalServerError());
			}

		} else {
			// Unknown document ID or page index at or beyond the bean's page count.
			return CompletableFuture.completedFuture(internalServerError());
		}
	}


	/**
	 * Save the document (body must be multipart) within the absorption queue
	 *
	 * The body must looks like : Content-Disposition: form-data;
	 * name="Filename"; filename="doc.pdf"; Content-Type
	 * :application/pdf%PDF-1.3 [ the file content ]
	 *
	 * @param request
	 *            Contain OB_CONTEXT attribute / Body is instance of
	 *            play.api.mvc.MultipartFormData
	 * @param sourceProduct
	 *            Input way type (name of a ProductIWType)
	 * @return 200 if (all doc are queued) => 400 if (missing files or
	 *         parameters, or checksum errors)
	 * @throws IOException
	 * @throws SupportedDigestAlgo.UnsupportedDigestAlgo
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result sendDocuments(Http.Request request, String sourceProduct)
			throws IOException, SupportedDigestAlgo.UnsupportedDigestAlgo {
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
		// The product name is matched case-insensitively against ProductIWType, so "gateway"
		// selects GATEWAY; an unknown name makes valueOf throw IllegalArgumentException before any
		// other check.
		ProductIWType inputType = ProductIWType.valueOf(sourceProduct.toUpperCase());

		// A request with no file part is refused before the form fields or buyers are looked at.
		if (body.getFiles() == null || body.getFiles().size() == 0) {
			return badRequest("Missing at least one file in request");
		}

		// Non-file fields of the multipart body, each key mapped to every value sent under it.
		Map<String, String[]> formUrlEncoded = body.asFormUrlEncoded();
		if (formUrlEncoded == null || !formUrlEncoded.containsKey(BUYER_FORM_KEY)
				|| formUrlEncoded.get(BUYER_FORM_KEY) == null) {
			return badRequest("Missing [buyer] parameter");
		}

		IBuyerService buyerService = buyerServiceFactory.create(obContext);
		// Every buyer value is used: nulls, empty strings and the generic owner name (any case)
		// are dropped, and the rest are resolved in one getAllBuyers call; for
		// buyer=["b1","","b2"] the lookup gets ["b1","b2"] and unresolved entries coming back as
		// null are dropped.
		List<Buyer> buyers = Streams
				.stream(buyerService
						.getAllBuyers(Arrays.stream(formUrlEncoded.get(BUYER_FORM_KEY)).filter(Objects::nonNull)
								.filter(s -> !s.isEmpty() && !Template.GENERIC_OWNER.equalsIgnoreCase(s)).toList()))
				.filter(Objects::nonNull).toList();

		// Empty when no submitted ID resolved to a buyer, including when every value was empty or
		// the generic owner.
		if (buyers.isEmpty()) {
			return badRequest("Missing valid Buyer ID");
		}

		// Only the first value of a repeated field is used, here and for sourcePath.
		String sourceID = formUrlEncoded.get("sourceID") != null && formUrlEncoded.get("sourceID").length > 0
				? formUrlEncoded.get("sourceID")[0]
				: null;

		String sourcePath = formUrlEncoded.get("sourcePath") != null && formUrlEncoded.get("sourcePath").length > 0
				? formUrlEncoded.get("sourcePath")[0]
				: null;

		// For GATEWAY only, gatewayID and gatewayFolderPath are accepted in place of sourceID and
		// sourcePath; when both names are sent the new one wins, so sourceID "s1" with gatewayID
		// "g1" keeps "s1".
		if (inputType == ProductIWType.GATEWAY) {
			// deprecated
			String gatewayID = formUrlEncoded.get("gatewayID") != null && formUrlEncoded.get("gatewayID").length > 0
					? formUrlEncoded.get("gatewayID")[0]
					: null;
			String gatewayFolderPath = formUrlEncoded.get("gatewayFolderPath") != null
					&& formUrlEncoded.get("gatewayFolderPath").length > 0
							? formUrlEncoded.get("gatewayFolderPath")[0]
							: null;

			// At least one member of each old/new pair must be non-empty before falling back.
			if ((gatewayID == null || gatewayID.isEmpty()) && (sourceID == null || sourceID.isEmpty())) {
				return badRequest("Missing parameter [sourceID] or [gatewayID](deprecated)");
			}

			if ((gatewayFolderPath == null || gatewayFolderPath.isEmpty())
					&& (sourcePath == null || sourcePath.isEmpty())) {
				return badRequest("Missing parameter [sourcePath] or [gatewayFolderPath](deprecated)");
			}

			if (sourceID == null || sourceID.isEmpty())
				sourceID = gatewayID;

			if (sourcePath == null || sourcePath.isEmpty())
				sourcePath = gatewayFolderPath;
		}

		// After any fallback, both source fields are required for every input type, not only
		// GATEWAY.
		if (sourceID == null || sourceID.isEmpty()) {
			return badRequest("Missing parameter [sourceID]");
		}

		if (sourcePath == null || sourcePath.isEmpty()) {
			return badRequest("Missing parameter [sourcePath]");
		}

		// The input way carries the product type, the IDs of all resolved buyers and the source ID
		// and path; the same instance is handed to the absorption service for every file of the
		// request.
		InputWay inputWay = new OBProductInputWay(inputType,
				buyers.stream().map(OBRecordableObject::getIdString).collect(Collectors.toList()), sourceID,
				sourcePath);

		logger.info("[{}] Receive documents request from {}, ID: {}; Path: {}",
				obContext.getDomain(), inputType.name(), sourceID, sourcePath);
		// From here the product and direct upload endpoints share the checksum and absorption
		// path.
		return handleFileUpload(obContext, body, inputWay, formUrlEncoded);
	}

	/**
	 * Save the document (body must be multipart) within absorb queue.
	 *
	 *
	 * The body must looks like : Content-Disposition: form-data;
	 * name="Filename"; filename="doc.pdf"; Content-Type
	 * :application/pdf%PDF-1.3 [ the file content ]
	 *
	 * @param request
	 *            Contain Authorization header containing bearer token / OB_CONTEXT
	 *            attribute / Body is instance of play.api.mvc.MultipartFormData
	 * @return 200 if (all doc are queued) => 400 if (missing files or buyer,
	 *         or checksum errors)
	 * @throws IOException
	 * @throws SupportedDigestAlgo.UnsupportedDigestAlgo
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result sendDocumentsManual(Http.Request request) throws IOException, SupportedDigestAlgo.UnsupportedDigestAlgo {
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();

		// Same file-presence rule as sendDocuments, applied before the buyer check.
		if (body.getFiles() == null || body.getFiles().size() == 0) {
			return badRequest("Missing at least one file in request");
		}

		Map<String, String[]> formUrlEncoded = body.asFormUrlEncoded();
		if (formUrlEncoded == null || !formUrlEncoded.containsKey(BUYER_FORM_KEY)
				|| formUrlEncoded.get(BUYER_FORM_KEY) == null) {
			return badRequest("Missing [buyer] parameter");
		}

		IBuyerService buyerService = buyerServiceFactory.create(obContext);
		// Unlike sendDocuments, only the first buyer value is used and it is looked up directly,
		// without skipping empty values or the generic owner.
		Buyer buyer = buyerService.getBuyerByID(formUrlEncoded.get(BUYER_FORM_KEY)[0]);

		if (buyer == null) {
			return badRequest("Missing valid Buyer ID");
		}

		// A direct upload needs no source ID or path; the input way records only the buyer's ID
		// and name.
		return handleFileUpload(obContext, body,
				new DirectUploadInputWay(buyer.getIdString(), buyer.getName()),
				formUrlEncoded);
	}

	/**
	 * Shared tail of both upload endpoints: picks the checksum algorithm, processes every file
	 * part and maps the list of checksum failures to the HTTP answer.
	 */
	private Result handleFileUpload(HostContext obContext, Http.MultipartFormData<Files.TemporaryFile> body, InputWay inputWay,
			Map<String, String[]> formUrlEncoded) throws IOException, SupportedDigestAlgo.UnsupportedDigestAlgo {
		// The algorithm name is the first OB-CHECKSUM-ALGO value; when absent or empty the default
		// algorithm is used, and an unknown name makes SupportedDigestAlgo.build throw
		// UnsupportedDigestAlgo out of the endpoint.
		String pChecksumAlgo = formUrlEncoded.get("OB-CHECKSUM-ALGO") != null
				&& formUrlEncoded.get("OB-CHECKSUM-ALGO").length > 0
						? formUrlEncoded.get("OB-CHECKSUM-ALGO")[0]
						: null;
		// Checksums are matched to file parts by position: the first OB-CHECKSUM value checks the
		// first file part, and so on.
		String[] checksums = formUrlEncoded.get("OB-CHECKSUM");

		// Check checksum algo
		SupportedDigestAlgo checksumAlgo = (pChecksumAlgo != null && !pChecksumAlgo.isEmpty())
				? SupportedDigestAlgo.build(pChecksumAlgo)
				: SupportedDigestAlgo.DEFAULT_ALGO;

		// Both endpoints queue at normal rather than high priority.
		List<Map<String, String>> filesInErrors = getFilesFromRequestAndStartAbsorption(obContext, body, inputWay, false,
				checksumAlgo, checksums);

		// Files whose checksum matched have already been queued by now, so a 400 listing some
		// failures does not mean that no file of the request was accepted.
		if (filesInErrors.isEmpty())
			return Action.ok();

		return Action.badRequest(Json.toJson(filesInErrors));
	}

	/**
	 * Copies each file part to the temp folder, computes its digest, and either queues it for
	 * absorption or records a checksum error; returns one map per rejected file, empty when all
	 * were accepted.
	 */
	private List<Map<String, String>> getFilesFromRequestAndStartAbsorption(HostContext obContext,
			Http.MultipartFormData<Files.TemporaryFile> body, InputWay inputWay,
			boolean isHighPriority, SupportedDigestAlgo pChecksumAlgo, String[] checksums) throws IOException {
		// One absorption service serves every file of the request.
		IDirectUploadAbsorptionService directUploadAbsorptionService = this.manualAbsorptionServiceFactory
				.create(obContext);
		List<Map<String, String>> filesInError = new ArrayList<>();

		// The loop index is also the checksum index, so parts and checksums must be sent in the
		// same order.
		for (int i = 0; i < body.getFiles().size(); i++) {
			Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = body.getFiles().get(i);
			// A part with no temporary file is skipped, yet the index still advances, so later
			// parts keep their positional checksums.
			if (filePart.getRef() != null) {
				String fullFileName = filePart.getFilename();
				// The name is split so the temp copy keeps its extension: "doc.pdf" gives base
				// "doc" and ".pdf", while a name with no extension gives just ".".
				String extension = "." + FilenameUtils.getExtension(fullFileName);
				String fileName = FilenameUtils.removeExtension(fullFileName);
				// The upload is copied (replacing any existing file) so the copy outlives Play's
				// temporary file and can be hashed and queued.
				File inputFile = OBFileUtil.createFileInTempFolder(fileName, extension);
				filePart.getRef().copyTo(inputFile, true);

				// Compute checksum

				final String checksum = checksums != null && checksums.length > i ? checksums[i] : null;

				// The digest is always computed, even when no checksum was sent, so it can be
				// logged either way.
				final String calculatedChecksum = CryptoUtil.generateDigestFromFile(inputFile, pChecksumAlgo);

				// A file is rejected only when a non-empty checksum was given and differs; with
				// three files and two checksums, the third is accepted unchecked.
				if (checksum != null && !checksum.isEmpty()
						&& !checksum.equals(calculatedChecksum)) {
					// Each error entry lists both checksums, the algorithm name and the original
					// file name, and is returned to the caller in the 400 body.
					Map<String, String> errorMessage = new HashMap<>();
					errorMessage.put("GivenChecksum", checksum);
					errorMessage.put("CalculatedChecksum", calculatedChecksum);
					errorMessage.put("Algo", pChecksumAlgo.getAlgoName());
					errorMessage.put("FileName", fullFileName);
					filesInError.add(errorMessage);

					logger.info(
							"[{}] Get files from request : {} Checksum Error given {} calculated {} ({})",
							obContext.getDomain(),
							fullFileName, checksum, calculatedChecksum, pChecksumAlgo.getAlgoName());
					// A rejected file is removed from the temp folder and never queued.
					OBFileUtil.deleteFile(inputFile.getPath());
				} else {
					logger.info(
							"[{}] Get files from request : {} Checksum : {} ({})", obContext.getDomain(),
							fullFileName,
							calculatedChecksum, pChecksumAlgo.getAlgoName());
					// The accepted temp file is not deleted here; it goes to the absorption
					// service with the original full name and the shared input way.
					directUploadAbsorptionService.processFile(inputFile, inputWay, fullFileName,
							isHighPriority);
				}
			}
		}

		return filesInError;
	}

	/**
	 * Get file from export temp folder
	 *
	 * @param request
	 *            OB_CONTEXT attribute
	 * @param id
	 *            Name of the file
	 * @return 200 if (file exists) or 500 if (file doesn't exists)
	 * @throws IOException
	 */
	@OBAuthentication
	public Result getExportDataFile(Http.Request request, String id) throws IOException {
		// Only a bare file name passes: "." and ".." are refused, and so is any name
		// FilenameUtils.getName shortens, such as "reports/a.csv", which yields "a.csv".
		if (id == null || id.isEmpty() || ".".equals(id) || "..".equals(id)
				|| !id.equals(FilenameUtils.getName(id)))
			return badRequest("Invalid file name");

		// The validated name is resolved in the export temp folder, and an absent file there gives
		// a 500.
		File file = OBFileUtil.getFileInExportDataTempFolder(id);
		if (!file.exists())
			return internalServerError("File doesn't exists");

		// Always served as a generic binary stream and never base64; the size comes from the file
		// on disk.
		return OBFileUtil.getFileResult(java.nio.file.Files.newInputStream(file.toPath()), id, "application/octet-stream",
				file.length(), false);
	}

	/**
	 * Serve the file specified by the document id
	 *
	 * @param request
	 *            Should contain OB_CONTEXT attribute
	 * @param id
	 *            DocumentBean document ID
	 * @return HTTP Response with the file (if no error) => OK
	 *         => INTERNAL_SERVER_ERROR
	 */
	@OBAuthentication
	public Result getSourceFile(Http.Request request, String id, Optional<Boolean> base64) {
		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		DocumentBean bean = documentBeanDaoFactory.create(hostContext).getByIdWithoutRPages(id);
		DocumentFile docFile = null;

		// The stored file is looked up only for a bean that exists and has an ID; otherwise
		// docFile stays null and a 500 follows.
		if (bean != null && bean.getId() != null)
			docFile = documentFileDaoFactory.create(hostContext).getById(bean.getFileId());
		if (docFile != null) {
			try {
				// The filename is normalized before it is written into the response.
				docFile.normalizeFilename();
				return OBFileUtil.getFileResult(docFile.getContent(), docFile.getFilename(), docFile.getContentType(),
						docFile.getFileSize(), base64.orElse(false));
			} catch (IOException e) {
				logger.error(hostContext, "Can't get the content of the database file " + docFile.getId() + " ("
						+ docFile.getFilename() + ")", e);
			}
		} else
			logger.error(hostContext, "Can't get the file of the document: " + id + " in the database");

		return internalServerError("can't serve file of document " + id);
	}

	@OBAuthentication
	public Result getTextOfAreaFromDocument(Http.Request request, String id, String page, String area) {
		// The area is four comma-separated decimals passed in order to the Rectangle constructor,
		// for example "10.5,20,100,40"; fewer than four parts throws
		// ArrayIndexOutOfBoundsException, and a non-number in the area or page throws
		// NumberFormatException.
		String[] values = area.split(",");
		return Action.ok(documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getTextFromZone(id,
				Integer.parseInt(page),
				new Rectangle(Double.parseDouble(values[0]), Double.parseDouble(values[1]),
						Double.parseDouble(values[2]), Double.parseDouble(values[3]))));
	}

	/**
	 * Search selected text in the PDF page
	 *
	 * @param request
	 *            HTTP request containing
	 *            <p>
	 *            <li>idDocument : IdString of the bean
	 *            <li>search : selected text in the PDF page
	 * @return HTTP OK / BAD_REQUEST
	 */
	@OBAuthentication
	public Result searchTextInDocument(Http.Request request) {
		// Both fields are required; a body that is not JSON gives 400 before either is read.
		JsonNode json = request.body().asJson();

		if (json == null) {
			return badRequest("Expecting Json data");
		} else if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) {
			return badRequest("Missing parameter [idDocument]");
		} else if (json.get("search") == null || json.get("search").toString().isEmpty()) {
			return badRequest("Missing parameter [search]");
		} else {
			// textValue reads the two fields as plain strings, giving null for a node that is not
			// text.
			String id = json.get("idDocument").textValue();
			String pText = json.get("search").textValue();

			// The service's search result is returned as JSON unchanged.
			return Action.ok(Json.toJson(
					documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).searchTextOnDocument(id, pText)));
		}
	}

	/**
	 * Delete (put in trash) all the invoices given in the request. Write in
	 * the response body the number of invoices removed
	 *
	 * @param request
	 *            Should contain :
	 *            <li>Body with "documents": Array of the invoice ids
	 *            <li>Authorization header containing bearer token
	 * @return 200 if (document are remove) or 403 if all documents are lock or
	 *         500 if (documents haven't been removed)
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result deleteInvoices(Http.Request request) {
		// The IDs come from the "documents" array of the JSON body.
		String[] documents = Json.fromJson(request.body().asJson().get("documents"), String[].class);

		if (documents != null && documents.length >= 1) {
			HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			OBUser user = request.attrs().get(OBAttrs.USER);

			DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(hostContext);
			// All requested IDs are loaded in one call; IDs with no document are simply absent
			// from the result.
			Iterable<DocumentBean> docs = documentBeanDao.getById(documents);
			// Locked documents are left untouched and are not reported individually; they show up
			// only as the gap between the two counts in the answer.
			List<DocumentBean> beansNotLocked = StreamSupport.stream(docs.spliterator(), false)
					.filter(d -> !d.isLocked())
					.collect(Collectors.toList());

			if (beansNotLocked.isEmpty()) {
				// 403 whenever nothing is left to delete, which also covers the case where none of
				// the IDs matched a document.
				return Action.forbidden("All documents are locked");
			} else if (documentBeanServiceFactory.create(hostContext).putInTrash(beansNotLocked, DocumentState.DELETE_MANUAL,
					user)) {
				// For 5 requested IDs of which 2 are locked, the body is {"removedDocument": 3,
				// "totalDocument": 5}; the total counts requested IDs, including unknown ones.
				return Action.ok("{\"removedDocument\": " + beansNotLocked.size() + ", \"totalDocument\": " + documents.length + "}");
			} else {
				return internalServerError("can't delete documents");
			}
		} else {
			return badRequest("Missing parameter [documents]");
		}
	}

	/**
	 * Delete (put in trash) the invoice given in parameter
	 *
	 * @param request
	 *            Should contain :
	 *            <li>OB_CONTEXT attribute
	 *            <li>USER attribute
	 *            <li>Authorization header containing bearer token
	 * @param id
	 *            ID of the invoice to delete
	 * @return 403 if (the invoice is locked by another session), else OK or KO => HTTP_CODE: 200
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result deleteInvoice(Http.Request request, String id) {
		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		OBUser user = request.attrs().get(OBAttrs.USER);
		String sessionID = request.attrs().get(OBAttrs.SESSION_ID);
		DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(hostContext);
		DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);

		// An unknown ID answers 200 with "KO", the same answer as a failed deletion.
		if (bean == null) {
			return ok("KO");
		}

		// A locked document is first unlocked on behalf of this session; the returned bean
		// replaces the loaded one, and if it is still locked another session holds it, which gives
		// 403.
		if (bean.isLocked()) {
			IInvoiceWorkflowFacade invoiceFacade = invoiceWorkflowFacadeFactory.create(hostContext);
			bean = invoiceFacade.unlockForUser(bean.getIdString(), sessionID, false, user);

			if (bean.isLocked()) {
				return forbidden("Document locked by another session");
			}
		}

		// Trashing as a manual delete by this user; success and failure both answer 200 and differ
		// only by the "OK" or "KO" body.
		if (documentBeanServiceFactory.create(hostContext).putInTrash(bean, DocumentState.DELETE_MANUAL, user)) {
			return ok("OK");
		} else {
			return ok("KO");
		}
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDocIndexType() {
		// Lists the real document index types as JSON; it needs no request data.
		return Action.ok(Json.toJson(DocIndexType.getRealTypes()));
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getLimitPosition() {
		// Lists every value of the extractor's LIMIT_POSITION enum as JSON.
		return Action.ok(Json.toJson(DocIndexExtractorImpl.LIMIT_POSITION.values()));
	}

	/**
	 * Reinterpret a document
	 *
	 * @param request
	 *            HTTP request containing
	 *            <p>
	 *            <li>buyer : ID of the buyer
	 *            <li>thirdPart : ID of the thirdPart to use for the
	 *            reinterpretation
	 *            <li>context : Value of the APPLICATION_PART where the
	 *            document is displayed
	 * @return HTTP OK / FORBIDDEN / BAD_REQUEST
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result reinterpretDocument(Http.Request request) {
		// buyer, thirdPart and context are required, but only buyer is checked for an empty value.
		JsonNode json = request.body().asJson();

		if (json == null) {
			return badRequest("Expecting Json data");
		} else if (json.get("buyer") == null || "".equals(json.get("buyer").toString())) {
			return badRequest("Missing parameter [buyer]");
		} else if (json.get("thirdPart") == null) {
			return badRequest("Missing parameter [thirdPart]");
		} else if (json.get("context") == null) {
			return badRequest("Missing parameter [context]");
		} else {
			String pBuyer = json.get("buyer").textValue();
			String pThirdPart = json.get("thirdPart").textValue();
			// path returns a missing node rather than null, so an absent typeID gives a null
			// string instead of an exception.
			String pTypeID = json.path("typeID").textValue();
			String pParentTemplateID = null;
			// The context is read as an APPLICATION_PART enum value and decides, through the host
			// configuration, whether reinterpretation is allowed.
			APPLICATION_PART context = Json.fromJson(json.get("context"), APPLICATION_PART.class);

			HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			HostConfiguration hostConfiguration = hostContext.getHostConfiguration();
			// Without a host configuration and its engine settings the request is refused with
			// 403, so reinterpretation is never launched unconfigured.
			if (hostConfiguration != null && hostConfiguration.getHostConfigurationOBEngine() != null) {
				if (!hostConfiguration.getHostConfigurationOBEngine().canReinterpretFromContext(context)) {
					return Action.forbidden("Can't reinterpret document for context: " + context.name());
				} else {
					// parentTemplateID and reinterpretEmptyThirdPart are optional and default to
					// null and false.
					if (json.get("parentTemplateID") != null)
						pParentTemplateID = json.get("parentTemplateID").textValue();

					boolean reinterpretEmptyThirdPart = false;
					if (json.get("reinterpretEmptyThirdPart") != null)
						reinterpretEmptyThirdPart = json.get("reinterpretEmptyThirdPart").asBoolean();

					// A tell with no reply: the 200 below means the command was sent to the actor,
					// not that any document was reinterpreted.
					captureActorSystem.tell(new InterpretOrchestratorDocumentsCommand(hostContext, pBuyer,
							pThirdPart, pParentTemplateID, reinterpretEmptyThirdPart, pTypeID, true));
					return Action.ok("Reinterpretation launched");
				}
			} else {
				return Action.forbidden("Can't reinterpret document : configuration not found");
			}
		}
	}

	/**
	 * reinterpret one document
	 *
	 * @param request
	 *            Should contain :
	 *            <li>USER attribute
	 *            <li>Authorization header containing bearer token
	 * @param pId
	 *            ID of the document to reinterpret
	 * @return OK with the id and state of the resulting documents, or
	 *         badRequest if (the id is empty or the document can't be
	 *         reinterpreted)
	 * @throws OBException
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> reinterpretOneDocument(Http.Request request, String pId,  boolean forceInterpretation, boolean doOnlyDocumentAlreadyOnReinterpretation) throws OBException {
		// Rejected before any service is built; every answer is wrapped in a completed stage to
		// match the asynchronous signature.
		if (pId == null || pId.isEmpty()) {
			return CompletableFuture.completedFuture(badRequest("document id cannot be null"));
		}

		OBUser user = request.attrs().get(OBAttrs.USER);
		String sessionID = request.attrs().get(OBAttrs.SESSION_ID);
		// The two flags are passed through to the edition service in the order it expects, swapped
		// against this method's parameter order, and the user and session ID travel with them.
		CompletionStage<InterpretOrchestratorSingleDocumentResponse> completionStage = documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.reinterpretOneDocument(user, pId, sessionID, doOnlyDocumentAlreadyOnReinterpretation, forceInterpretation, true);
		// A null stage means the service refused the document, which gives a 400 naming the ID.
		if (completionStage != null) {
			// Each bean produced by the reinterpretation becomes a map with keys "id" and
			// "DocumentState", and the list is returned as a JSON array.
			return completionStage.thenApply(interpretResponse -> {
				List<Map<String, String>> response = interpretResponse.getDocumentBeans()
						.stream()
						.map(d -> {
							HashMap<String, String> docMap = new HashMap<>();
							docMap.put("id", d.getIdString());
							docMap.put("DocumentState", d.getState().name());
							return docMap;
						})
						.collect(Collectors.toList());
				return ok(Json.toJson(response));
			});
		} else
			return CompletableFuture.completedFuture(badRequest("can't reinterpret with id: " + pId));
	}

	/**
	 * Split bean into document given by pPageCouple
	 *
	 * @param request
	 *            Should contain :
	 *            <li>USER attribute
	 *            <li>Authorization header containing bearer token
	 * @return OK with the IDs of the resulting documents / badRequest if
	 *         (Missing parameters)
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> split(Http.Request request) {
		// All three fields are read before any check; reinterpretMergedDocument is checked first,
		// then idBean, then pageCouple.
		String pIdBean = Json.fromJson(request.body().asJson().get("idBean"), String.class);
		// pageCouple is a two-level string array handed unchanged to the split service, which
		// decides how each inner array maps to pages.
		String[][] pPageCouple = Json.fromJson(request.body().asJson().get("pageCouple"), String[][].class);
		Boolean reinterpretMergedDocument = Json.fromJson(request.body().asJson().get("reinterpretMergedDocument"), Boolean.class);

		if (reinterpretMergedDocument == null) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [reinterpretMergedDocument]"));
		}

		if (pIdBean == null || pIdBean.isEmpty()) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [idBean]"));
		} else if (pPageCouple == null || pPageCouple.length == 0) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [pageCouple]"));
		} else {

			OBUser user = request.attrs().get(OBAttrs.USER);
			// The answer is a JSON array of the IDs of the documents the split produced.
			return documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
					.splitPDF(user, pIdBean, pPageCouple, reinterpretMergedDocument, false)
					.thenApply(resultBeans -> ok(
							Json.toJson(resultBeans.stream().map(OBRecordableObject::getIdString)
									.collect(Collectors.toList())))
					);
		}
	}

	/**
	 * Simulate a smart split to return the potential splits and the total page count
	 *
	 * @param request
	 *            Should contain :
	 *            <li>Authorization header containing bearer token
	 * @return OK with the total page count and the potential splits / badRequest if (Missing parameters)
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result simulateSmartSplit(Http.Request request) {
		JsonNode jsonNode = request.body().asJson();
		if (jsonNode == null)
			return badRequest("Json body is null");

		// Both keys must be present, but their values are deserialized without further checks.
		if (!jsonNode.has("idBean"))
			return badRequest("Missing parameter [idBean]");

		if (!jsonNode.has("detectorManager"))
			return badRequest("Missing parameter [detectorManager]");

		String pIdBean = Json.fromJson(jsonNode.get("idBean"), String.class);
		OBDetectorManager detectorManager = Json.fromJson(jsonNode.get("detectorManager"), OBDetectorManager.class);

		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// The bean may be null for an unknown ID; totalPage is then 0, while the splitter is still
		// called with the null bean.
		DocumentBean bean = documentBeanServiceFactory.create(hostContext).getDocById(pIdBean);

		// The answer has two keys: totalPage, the bean's page count, and documentsPage, the split
		// the splitter proposes for the given detector settings; nothing is saved.
		Map<String, Object> result = new HashMap<>();
		result.put("totalPage", bean != null ? bean.getNbPage() : 0);
		result.put("documentsPage", smartSplitterFactory
				.create(hostContext)
				.getNewDocumentsFromSplit(bean, detectorManager));

		return ok(Json.toJson(result));
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> merge(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();

		String[] idBeansNode = Json.fromJson(parameterBody.get("idBeans"), String[].class);

		// A merge needs at least two IDs, so a single ID is refused like a missing one.
		if (idBeansNode == null || idBeansNode.length <= 1) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [idBeans]"));
		}

		// Required even though the IDs are valid, and checked after them.
		Boolean reinterpretMergedDocument = Json.fromJson(parameterBody.get("reinterpretMergedDocument"), Boolean.class);
		if (reinterpretMergedDocument == null) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [reinterpretMergedDocument]"));
		}

		OBUser user = request.attrs().get(OBAttrs.USER);
		// On success the body is the merged document's ID as plain text; a null result gives a
		// 500.
		return documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.mergePDF(user, Arrays.asList(idBeansNode), reinterpretMergedDocument, false, null, true)
				.thenApply(result -> result != null ? ok(result.getIdString()) : internalServerError("There is not result file"));
	}
	
	/**
	 * Validate selected Document list in the correct business entity
	 * 
	 * @param request
	 *            params :
	 *            <li>Authorization header containing bearer token
	 *            <li>idBeans : array contrains 1 to n IDString of the beans
	 * @return HTTP OK / BAD_REQUEST
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result validateOneClicDocuments(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		String[] idBeansNode = Json.fromJson(parameterBody.get("idBeans"), String[].class);

		// At least one ID is required.
		if (idBeansNode == null || idBeansNode.length < 1) {
			return badRequest("Missing parameter [idBeans]");
		}

		OBUser user = request.attrs().get(OBAttrs.USER);
		// The service answers with one state/ID pair per document, returned as a JSON array.
		List<OBPairValue<DocumentState, String>> validatedDocumentsBeanID = documentServiceFactory.create(hostContext)
				.validateOneClicDocuments(idBeansNode, user);

		return Action.ok(Json.toJson(validatedDocumentsBeanID));
	}

	/**
	 * Export Documents set in {@param request}
	 *
	 * @param request
	 *            Should contain :
	 *            <li>USER attribute
	 *            <li>Authorization header with bearer token
	 *            <li>idBeans JsonNode Array
	 *            <li>connectorID
	 * @return OK if (the documents are exported) => HTTP_CODE: 200
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result folderExportDocuments(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);
		String[] idBeansToExport = Json.fromJson(parameterBody.get("idBeans"), String[].class);
		// connectorID is optional in the JSON but is required by the check below; asText turns a
		// non-text value into its text form.
		String connectorID = parameterBody.get("connectorID") != null ? parameterBody.get("connectorID").asText() : null;

		if (idBeansToExport == null || idBeansToExport.length == 0) {
			return badRequest("Missing parameter [idBeans]");
		}

		if (connectorID == null || connectorID.isEmpty()) {
			return badRequest("Missing parameter [connectorID]");
		}

		// The service's return value, if any, is not inspected: 200 is returned once the call
		// comes back without throwing.
		documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.exportDocuments(idBeansToExport, connectorID, user);

		return Action.ok();
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDocumentExportNotSend(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);
		// Unlike folderExportDocuments, no connector is needed; only the IDs are required.
		String[] idBeansToExport = Json.fromJson(parameterBody.get("idBeans"), String[].class);

		if (idBeansToExport == null || idBeansToExport.length == 0) {
			return badRequest("Missing parameter [idBeans]");
		}

		IDocumentService documentService = documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		// Loads the requested documents through the service's export lookup, then converts them to
		// DocumentInformation for the requesting user.
		Iterable<DocumentBean> docs = documentService.getDocumentExportNotSend(idBeansToExport);

		return Action.ok(Json.toJson(
				documentService.documentsBeanToDocumentInformation(docs,
						user, null, true, -1L, -1L)));
	}
	/**
	 * Launch accounting check for all the DocumentBean given
	 *
	 * @param request
	 *            Should contain :
	 *            <li>idBeans Array of DocumentBean IDString (Key name of block Body)
	 *            <li>Authorization header with bearer token
	 * @return OK (all fileID are checked) => HTTP_CODE:200
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> checkAccountingExport(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		// At least one ID is required before the check is started.
		String[] idBeanToCheck= Json.fromJson(parameterBody.get("idBeans"), String[].class);

		if (idBeanToCheck == null || idBeanToCheck.length == 0) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [idBeans]"));
		}

		// The service's asynchronous result is serialized to JSON on the stage's default
		// asynchronous executor rather than on the thread that completed it.
		return documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkAccountingExport(idBeanToCheck)
				.thenApplyAsync(result -> Action.ok(Json.toJson(result)));
	}

	/**
	 * Return all the error on DocumentBean
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> getDocumentInError(Http.Request request) {
		// The service yields a stream of documents in error, which is collected into a list before
		// JSON serialization.
		return documentErrorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.getDocumentInError()
				.thenApplyAsync(documents -> Action.ok(Json.toJson(documents.collect(Collectors.toList()))));
	}


	/**
	 * Return the file of the error document given in the body
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> downloadErrorDocuments(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		// The body's "document" field is read as a DocumentInformation; a null result gives 400
		// without calling the service.
		DocumentInformation docsInfos = Json.fromJson(parameterBody.get("document"), DocumentInformation.class);
		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		if (docsInfos == null) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [document]"));
		}

		// Call SERVICE
		return documentErrorServiceFactory.create(hostContext)
				.downloadErrorDocuments(docsInfos)
				.thenApply(docFile -> {
					if (docFile != null) {
						// The download name is rebuilt from the stored name: the base name has
						// non-alphanumeric characters replaced by "_", the document ID stands in
						// when that leaves nothing, and the original extension is appended again
						// when there is one.
						String fileName = docFile.getFilename();

						try {
							String fileExtension = com.drarotro.module.utils.OBFileUtil.getExtension(fileName);
							String fullFileName = DataUtil.replaceAllNonAlphanum(com.drarotro.module.utils.OBFileUtil.getBaseName(fileName), "_");

							if (fullFileName.isEmpty())
								fullFileName = docsInfos.getID();

							if (fileExtension != null && !fileExtension.isEmpty())
								fullFileName += "." + fileExtension;

							return OBFileUtil.getFileResult(docFile.getContent(), fullFileName, docFile.getContentType(),
									docFile.getFileSize(), false);
						} catch (IOException e) {
							logger.error(hostContext, "Can't get the content of the database file " + docFile.getId() + " ("
									+ fileName + ")", e);
						}
					}

					// Reached both when the service found no file and after a read failure.
					logger.error(hostContext, "Can't get the file of the document: " + docsInfos.getID() + " in the database");
					return badRequest("Can't get the file of the document: " + docsInfos.getID() + " in the database");
				});
	}

	/**
	 * Retry to handle the error documents given
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result reinterpretErrorDocuments(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		// Every listed document is handed to the service for another handling attempt; 200 is
		// returned once the call comes back.
		DocumentInformation[] docsInfos = Json.fromJson(parameterBody.get("documents"), DocumentInformation[].class);

		if (docsInfos == null || docsInfos.length == 0) {
			return badRequest("Missing parameter [documents]");
		}

		documentErrorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.retryToHandleErrorDocument(Arrays.asList(docsInfos));

		return Action.ok();
	}

	/**
	 * delete document come from error page
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result deleteErrorDocuments(Http.Request request) {
		JsonNode parameterBody = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);
		// The array is read from the body key "docs".
		DocumentInformation[] docsInfos = Json.fromJson(parameterBody.get("docs"), DocumentInformation[].class);

		if (docsInfos == null || docsInfos.length == 0) {
			return badRequest("Missing parameter [docsInfos]");
		}

		// The body is the service's boolean result as text, "true" or "false", always with status
		// 200.
		return Action.ok(Boolean.toString(documentErrorDeleteServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.deleteErrorDocuments(Arrays.asList(docsInfos), user)));
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDuplicatedDocuments(Http.Request request) {
		JsonNode json = request.body().asJson();

		// Four keys are required; each is checked for presence only, not for an empty value.
		if (json == null) {
			return badRequest("Expecting Json data");
		} else if (json.get("buyer") == null) {
			return badRequest("Missing parameter [buyer]");
		} else if (json.get("thirdPart") == null) {
			return badRequest("Missing parameter [thirdPart]");
		} else if (json.get("documentBeanID") == null) {
			return badRequest("Missing parameter [documentBeanID]");
		} else if (json.get("flatDocumentIndexes") == null) {
			return badRequest("Missing parameter [flatDocumentIndexes]");
		}

		String pBuyer = json.get("buyer").textValue();
		String pThirdPart = json.get("thirdPart").textValue();
		String pDocumentBeanID = json.get("documentBeanID").textValue();
		String pParentTemplateID = null;
		// parentTemplateID is optional and stays null when absent.
		if (json.get("parentTemplateID") != null)
			pParentTemplateID = json.get("parentTemplateID").textValue();

		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		FlatDocumentIndexes pFlatDocumentIndexes = Json.fromJson(json.get("flatDocumentIndexes"), FlatDocumentIndexes.class);
		// The indexes are prepared with formatIndexes against the host configuration before the
		// duplicate lookup uses them.
		pFlatDocumentIndexes.formatIndexes(hostContext.getHostConfiguration());

		// The duplicates found for this document, buyer, third party and optional parent template
		// are returned as JSON.
		return Action.ok(Json.toJson(
			documentBeanServiceFactory.create(hostContext).getDuplicatedDocuments(
				pDocumentBeanID, pParentTemplateID, pBuyer, pThirdPart, pFlatDocumentIndexes
		)));
	}
}
