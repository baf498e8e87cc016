/*
 * Reaches each configured DMS over HTTP under /api with basic auth, using the stored login and a
 * password that is kept encrypted in storage and decrypted for each call. call gives the raw
 * response, get parses JSON and fails on any non-2xx answer, and status turns the result into a
 * code for blocking callers. Sending a document uploads its file with metadata mapped from its
 * index values, then records the DMS id in the document's outputs and posts the comments queued
 * before the send. Absorption lists each input folder's documents, feeds them to direct upload and
 * then deletes them in the DMS. List sync runs one at a time per host.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.input.OBProductInputWay;
import com.drarotro.easycapture.core.input.ProductIWType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentOutputs;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.list.DMSList;
import com.drarotro.easycapture.core.model.output.dms.list.DMSListMappingItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadata;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionService;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import play.libs.Json;

// Talks to the DMS of each config over its REST API (basic auth; comments are written as the DMS user of header X-DMS-User),
// and pulls the documents of DMS input folders into capture.
public class DMSService implements IDMSService, IDMSAbsorptionService {

	/**
	 * One client is reused for every request of every host.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Marks the stored passwords that encrypt produced; decrypt takes values without it as plain
	 * text.
	 */
	private static final String CRYPT_PREFIX = "enc:";
	/**
	 * Variable names for the third-party and buyer names. variables declares them and values fills
	 * them, so both must use these constants.
	 */
	private static final String THIRDPART = "THIRDPART_NAME";
	private static final String BUYER = "BUYER_NAME";

	private final HostContext hostContext;
	private final DMSConfigDAO configDAO;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final ThirdPartDAOFactory thirdPartDAOFactory;
	private final BuyerDAOFactory buyerDAOFactory;
	private final IDocumentTypeServiceFactory documentTypeServiceFactory;
	private final DocumentBeanDaoFactory beanDaoFactory;
	private final DocumentImageDaoFactory imageDaoFactory;
	private final OutputConnectorDAOFactory connectorDAOFactory;
	private final ILogServiceFactory logServiceFactory;
	private final IDirectUploadAbsorptionServiceFactory uploadFactory;
	private final OBConfiguration configuration;
	private final OBLogger logger;

	@Inject
	public DMSService(@Assisted HostContext hostContext, DMSConfigDAOFactory configDAOFactory, ITemplateLoaderFactory templateLoaderFactory,
					  ThirdPartDAOFactory thirdPartDAOFactory, BuyerDAOFactory buyerDAOFactory, IDocumentTypeServiceFactory documentTypeServiceFactory,
					  DocumentBeanDaoFactory beanDaoFactory, DocumentImageDaoFactory imageDaoFactory,
					  OutputConnectorDAOFactory connectorDAOFactory, ILogServiceFactory logServiceFactory, OBConfiguration configuration,
					  IDirectUploadAbsorptionServiceFactory uploadFactory) {
		this.hostContext = hostContext;
		this.configDAO = configDAOFactory.create(hostContext);
		this.templateLoaderFactory = templateLoaderFactory;
		this.thirdPartDAOFactory = thirdPartDAOFactory;
		this.buyerDAOFactory = buyerDAOFactory;
		this.documentTypeServiceFactory = documentTypeServiceFactory;
		this.beanDaoFactory = beanDaoFactory;
		this.imageDaoFactory = imageDaoFactory;
		this.connectorDAOFactory = connectorDAOFactory;
		this.logServiceFactory = logServiceFactory;
		this.configuration = configuration;
		this.uploadFactory = uploadFactory;
		this.logger = new OBLogger(DMSService.class, hostContext);
	}

	private CompletableFuture<HttpResponse<byte[]>> call(DMSConfig cfg, String method, String path, Object body, String actor) {
		if (cfg == null || cfg.getUrl() == null || cfg.getUrl().isBlank()) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown or incomplete DMS config"));
		}
		try {
			String auth = Base64.getEncoder().encodeToString((cfg.getLogin() + ":" + decrypt(cfg.getPassword())).getBytes(StandardCharsets.UTF_8));
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(cfg.getUrl().replaceAll("/+$", "") + "/api/" + path))
					.timeout(Duration.ofSeconds(30)).header("Authorization", "Basic " + auth).header("Content-Type", "application/json")
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(Json.mapper().writeValueAsBytes(body)));
			// Only comment and task calls pass an actor, so the DMS attributes those calls to the
			// DMS user.
			if (actor != null) {
				request.header("X-DMS-User", actor);
			}
			return HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (Exception e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	// The JSON answer; fails on a status other than 2xx
	private CompletableFuture<JsonNode> get(DMSConfig cfg, String method, String path, Object body, String actor) {
		return call(cfg, method, path, body, actor).thenApply(r -> {
			// Integer division groups codes by hundreds: 204 passes, while 301 and 404 fail.
			if (r.statusCode() / 100 != 2) {
				throw new IllegalStateException("DMS answered " + r.statusCode() + " to " + method + " " + path);
			}
			return Json.parse(r.body());
		});
	}

	private static <T> List<T> list(JsonNode n, Class<T> type) {
		// Maps each element of the node to one object of the given type.
		return Streams.stream(n).map(e -> Json.fromJson(e, type)).collect(Collectors.toList());
	}

	/**
	 * Blocks for the answer. Network or config errors become 500, so callers compare codes the
	 * same way in every case.
	 */
	private int status(DMSConfig cfg, String method, String path, Object body, String actor) {
		try {
			return call(cfg, method, path, body, actor).join().statusCode();
		} catch (Exception e) {
			logger.error("DMS call failed: " + method + " " + path, e);
			return 500;
		}
	}

	@Override
	public CompletionStage<Boolean> checkConnexion(DMSConfig dmsConfig, boolean pCrypted) {
		if (dmsConfig == null) {
			return CompletableFuture.completedFuture(false);
		}
		// A config sent without password is checked with the stored one
		DMSConfig cfg = dmsConfig;
		if (StringUtils.isEmpty(cfg.getPassword()) && dmsConfig.getIdString() != null) {
			// Works on a JSON copy, so the caller's object keeps its empty password.
			cfg = Json.fromJson(Json.toJson(dmsConfig), DMSConfig.class);
			DMSConfig stored = configDAO.getByID(dmsConfig.getIdString());
			cfg.setPassword(stored == null ? null : stored.getPassword());
		}
		// Only exactly 200 counts as connected; a failure or any other status gives false instead
		// of an error.
		return call(cfg, "GET", "ping", null, null).handle((r, e) -> e == null && r.statusCode() == 200);
	}

	@Override
	public Iterable<DMSConfig> getDmsConfigsCryptedFromDB() {
		// Passwords stay as stored, encrypted or not.
		return configDAO.getAll();
	}

	@Override
	public Iterable<DMSConfig> getDmsConfigs() {
		// Clears the passwords of the loaded objects, so callers of this list do not receive them.
		return Streams.stream(configDAO.getAll()).peek(c -> c.setPassword(null)).toList();
	}

	@Override
	public DMSConfig getDmsConfig(String id) {
		DMSConfig cfg = configDAO.getByID(id);
		if (cfg != null) {
			// Gives the plain password, since every call needs it for basic auth; a failed decrypt
			// leaves null.
			cfg.setPassword(decrypt(cfg.getPassword()));
		}
		return cfg;
	}

	@Override
	public boolean saveDMSConfig(OBUser user, DMSConfig dmsConfig, boolean encryptPassword) {
		// Only http or https URLs are accepted; anything else saves nothing.
		if (dmsConfig.getUrl() == null || !dmsConfig.getUrl().matches("https?://.+")) {
			return false;
		}
		DMSConfig stored = dmsConfig.getId() == null ? null : configDAO.getById(dmsConfig.getId());
		// An id that no longer exists is refused instead of being created again.
		if (dmsConfig.getId() != null && stored == null) {
			return false;
		}
		String plain = dmsConfig.getPassword();
		if (StringUtils.isEmpty(plain)) {
			// An empty password keeps the stored value, so an edit can leave the password out.
			dmsConfig.setPassword(stored == null ? null : stored.getPassword());
		} else if (encryptPassword) {
			// Without encryptPassword the given value is stored unchanged.
			dmsConfig.setPassword(encrypt(plain));
		}
		configDAO.save(dmsConfig);
		// Cleared after saving, so the caller's object does not carry the secret back.
		dmsConfig.setPassword(null);
		// stored is null only for a new config, which decides ADD versus UPDATE.
		audit(user, stored == null ? Log.ACTION.ADD : Log.ACTION.UPDATE, "DMS config saved: " + dmsConfig.getName(), dmsConfig.getIdString());
		return true;
	}

	@Override
	public boolean deleteDMSConfig(OBUser user, String id) {
		// Refused while an output connector still sends to that DMS
		if (connectorDAOFactory.create(hostContext).count(Filters.eq("dmsConfigID", id)) > 0 || !configDAO.delete(id)) {
			return false;
		}
		audit(user, Log.ACTION.DELETE, "DMS config deleted", id);
		return true;
	}

	private void audit(OBUser user, Log.ACTION action, String message, String target) {
		// The user may be null, and the log then has no login.
		logServiceFactory.create(hostContext).sendAddLog(new Log(message, action, Log.TOPIC.APPLICATION, target, user == null ? null : user.getLogin()));
	}

	// AES-GCM with a key derived from the application secret; the 12-byte IV is put before the cipher text
	private Cipher cipher(int mode, byte[] iv) throws Exception {
		// SHA-256 gives 32 bytes, so this is an AES-256 key. It follows the configured secret, so
		// values encrypted under another secret fail to decrypt.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(configuration.getString("play.http.secret.key", "capture").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Only the first 12 bytes of iv are used, so decrypt can pass the whole stored value. The
		// tag is 128 bits.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv, 0, 12));
		return cipher;
	}

	String encrypt(String plain) {
		try {
			byte[] iv = new byte[12];
			// A fresh random IV for each encryption, as GCM needs under a fixed key.
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// Stored form: the prefix, then Base64 of the IV followed by the cipher text and tag.
			return CRYPT_PREFIX + Base64.getEncoder().encodeToString(ArrayUtils.addAll(iv, enc));
		} catch (Exception e) {
			throw new IllegalStateException("Can not encrypt the DMS password", e);
		}
	}

	String decrypt(String stored) {
		// Null or unprefixed values pass through unchanged.
		if (stored == null || !stored.startsWith(CRYPT_PREFIX)) {
			return stored;
		}
		try {
			byte[] all = Base64.getDecoder().decode(stored.substring(CRYPT_PREFIX.length()));
			// Decrypts from offset 12, after the IV. GCM checks the tag, so a wrong key or an
			// altered value ends in the catch.
			return new String(cipher(Cipher.DECRYPT_MODE, all).doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error("Can not decrypt a DMS password", e);
			// Null lets callers go on; a call then carries no usable password.
			return null;
		}
	}

	@Override
	public CompletionStage<List<DMSType>> getDMSTypes(DMSConfig dmsConfig) {
		return get(dmsConfig, "GET", "types", null, null).thenApply(n -> list(n, DMSType.class));
	}

	@Override
	public CompletionStage<DMSType> getDMSType(DMSConfig dmsConfig, String idType) {
		// Any failure, including a 404, gives null instead of an error.
		return get(dmsConfig, "GET", "types/" + enc(idType), null, null).thenApply(n -> Json.fromJson(n, DMSType.class)).exceptionally(e -> null);
	}

	@Override
	public List<DMSMappingVariable> getTypeVariables(String idDocumentType, Template template) {
		return variables(idDocumentType, template, true);
	}

	@Override
	public DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, String idDocumentType) {
		// Variables come from the generic template of the document type, with the third-party
		// variable always included.
		return bind(dmsType, variables(idDocumentType, null, true));
	}

	@Override
	public DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, Template template, boolean containThirdPart) {
		// With a template given, the third-party variable is included only when asked for.
		return bind(dmsType, variables(null, template, containThirdPart));
	}

	// Binds each metadata to the variable whose name or label matches its id or label (case and accents aside)
	private static DMSTypeBind bind(DMSType dmsType, List<DMSMappingVariable> vars) {
		DMSTypeBind bind = new DMSTypeBind(dmsType);
		// With no metadata, or no variables because neither template nor type was found, the bind
		// stays empty.
		if (dmsType.getMetadatas() == null || vars == null) {
			return bind;
		}
		for (DMSMetadata md : dmsType.getMetadatas()) {
			// The first match wins, in variable order: index variables, then third party, then
			// buyer.
			vars.stream().filter(v -> same(v.name(), md.getId()) || same(v.name(), md.getLabel()) || same(v.label(), md.getLabel()))
					.findFirst().ifPresent(v -> bind.bind(md.getId(), v.name()));
		}
		return bind;
	}

	private static boolean same(String a, String b) {
		return a != null && b != null && norm(a).equals(norm(b));
	}

	private static String norm(String s) {
		// Splits accents off, drops every character that is not an ASCII letter or digit, then
		// lowercases. Example: "Date d'échéance" and "date_d_echeance" both give datedecheance.
		return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
	}

	@Override
	public void sendManually(String dmsConfigID, String idDMSType, String idDocument, List<DMSMetadataValue> values, OBUser user, Runnable onSent) {
		Map<String, String> metadata = new LinkedHashMap<>();
		// A later value for the same metadata id replaces an earlier one, and the insertion order
		// is kept.
		values.forEach(v -> metadata.put(v.idMetadata(), v.value()));
		DocumentBean bean = beanDaoFactory.create(hostContext).getById(idDocument);
		if (bean == null) {
			logger.warn("Manual DMS send: unknown document {}", idDocument);
			return;
		}
		// Asynchronous: this returns before the upload ends, and onSent runs only after a
		// successful send.
		send(bean, getDmsConfig(dmsConfigID), idDMSType, metadata, user).whenComplete((id, e) -> {
			if (e != null) {
				logger.error("Manual DMS send of document " + idDocument + " failed", e);
			} else {
				logger.info("Document {} sent to the DMS as {} by {}", idDocument, id, user == null ? "NC" : user.getLogin());
				onSent.run();
			}
		});
	}

	@Override
	public CompletionStage<String> sendDocument(DocumentBean bean, DMSConnector connector) {
		DMSTypeBind bind = connector.getDmsTypeBind();
		if (bind == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("DMS connector without type binding"));
		}
		// Maps each bound metadata id to the document's value for its variable and leaves out
		// metadata without a value. Example: binds md1 to INVOICE_NO and md2 to BUYER_NAME on a
		// document with no buyer send only md1.
		Map<String, String> metadata = Maps.filterValues(Maps.transformValues(bind.getBinds(), values(bean)::get), Objects::nonNull);
		// Connector sends pass no user, so the send log has no login.
		return send(bean, getDmsConfig(connector.getDmsConfigID()), bind.getIdDMSType(), metadata, null);
	}

	// Uploads the file, records the DMS id in the outputs of the document and in the log of the send, and posts its waiting comments
	private CompletableFuture<String> send(DocumentBean bean, DMSConfig cfg, String idType, Map<String, String> metadata, OBUser user) {
		// The whole file is read into memory and sent as Base64 inside the JSON body.
		DocumentFile file = imageDaoFactory.create(hostContext).getById(bean.getFileId());
		if (file == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("No file for document " + bean.getIdString()));
		}
		// Always uploaded under the DMS root; the document's own file name is preferred to the
		// stored one.
		ObjectNode body = Json.newObject().put("parentID", "root").put("idType", idType)
				.put("name", bean.getFileName() != null ? bean.getFileName() : file.getFilename());
		body.set("metadata", Json.toJson(metadata));
		try (InputStream in = file.getContent()) {
			body.put("content", Base64.getEncoder().encodeToString(in.readAllBytes()));
		} catch (Exception e) {
			return CompletableFuture.failedFuture(e);
		}
		return get(cfg, "POST", "documents", body, null).thenApply(doc -> {
			String idDMS = doc.path("idDMS").asText();
			DocumentOutputs outputs = outputs(bean);
			outputs.getDmsIds().put(cfg.getIdString(), idDMS);
			// Queued comments are posted in order, each one waited for and sent as its author,
			// before the queue for this config is removed.
			outputs.getWaitingComments(cfg.getIdString()).forEach(c -> call(cfg, "POST", "documents/" + enc(idDMS) + "/comments", c, c.getAuthorID()).join());
			if (outputs.getWaitingComments() != null) {
				outputs.getWaitingComments().remove(cfg.getIdString());
			}
			// Persists the new DMS id and the emptied queue on the document.
			beanDaoFactory.create(hostContext).saveWithoutRpage(bean);
			Log sent = new Log("Document sent to the DMS as " + idDMS, Log.ACTION.ADD, Log.TOPIC.DOCUMENTS, bean.getIdString(),
					user == null ? null : user.getLogin());
			sent.setIdDMS(idDMS);
			logServiceFactory.create(hostContext).sendAddLog(sent);
			return idDMS;
		});
	}

	private CompletableFuture<byte[]> getDocumentContent(String dmsConfigID, String idDMS) {
		// Any status other than 200 gives null instead of a failure.
		return call(getDmsConfig(dmsConfigID), "GET", "documents/" + enc(idDMS) + "/content", null, null)
				.thenApply(r -> r.statusCode() == 200 ? r.body() : null);
	}

	@Override
	public CompletionStage<DocumentFile> getPageImg(DocumentBean bean, String page) {
		// Uses the first DMS recorded for the document; a document that was never sent has no
		// image.
		Map.Entry<String, String> sent = outputs(bean).getDmsIds().entrySet().stream().findFirst().orElse(null);
		if (sent == null) {
			return CompletableFuture.completedFuture(null);
		}
		// A zero-based page index, as PDFBox counts pages; a non-numeric page throws before any
		// call.
		int nPage = Integer.parseInt(page);
		DocumentImageDao imageDao = imageDaoFactory.create(hostContext);
		return getDocumentContent(sent.getKey(), sent.getValue()).thenApply(content -> {
			if (content == null) {
				return null;
			}
			try (PDDocument pdf = Loader.loadPDF(content)) {
				// The DMS copy is loaded as a PDF and rendered at 100 DPI. The JPEG is stored in
				// the image store under the same file id and page, then read back.
				BufferedImage image = new PDFRenderer(pdf).renderImageWithDPI(nPage, 100);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				imageDao.save(bean.getFileId(), nPage, out.toByteArray(), "jpg", "image/jpeg");
				return imageDao.getById(bean.getFileId(), nPage);
			} catch (Exception e) {
				throw new IllegalStateException("Can not render page " + page + " of the DMS copy", e);
			}
		});
	}

	@Override
	public CompletionStage<List<DMSUser>> getDMSUsers(String dmsConfigID) {
		// Each user node gets a type field and its config id before mapping, so every DMSUser
		// knows which DMS it belongs to.
		return get(getDmsConfig(dmsConfigID), "GET", "users", null, null).thenApply(list -> Streams.stream(list)
				.map(n -> Json.fromJson(((ObjectNode) n).put("type", "DMSUser").put("idDMSConfig", dmsConfigID), DMSUser.class)).toList());
	}

	@Override
	public DMSFolder getDMSRootFolder(String dmsConfigID) {
		// Blocks; the cast fails if the DMS answers with a kind other than folder.
		return (DMSFolder) item(get(getDmsConfig(dmsConfigID), "GET", "folders/root", null, null).join(), dmsConfigID);
	}

	@Override
	public CompletionStage<List<DMSItem>> getContentOfDMSFolder(DMSFolder folder, boolean withDocuments) {
		// withDocuments goes to the DMS as the documents query flag.
		return get(getDmsConfig(folder.getDmsConfigID()), "GET", "folders/" + enc(folder.getIDDMS()) + "/children?documents=" + withDocuments, null, null)
				.thenApply(list -> Streams.stream(list).map(n -> item(n, folder.getDmsConfigID())).toList());
	}

	private static DMSItem item(JsonNode n, String dmsConfigID) {
		// Kind folder gives a DMSFolder; any other kind, or none, gives a DMSDocument.
		Class<? extends DMSItem> kind = "folder".equals(n.path("kind").asText()) ? DMSFolder.class : DMSDocument.class;
		DMSItem item = Json.fromJson(n, kind);
		// Sets the config id, so later calls on the item reach the same DMS.
		item.setDmsConfigID(dmsConfigID);
		return item;
	}

	@Override
	public CompletionStage<DMSItem> createFolder(DMSFolder parent, String name, OBUser user) {
		String cfgID = parent.getDmsConfigID();
		return get(getDmsConfig(cfgID), "POST", "folders", Json.newObject().put("parentID", parent.getIDDMS()).put("name", name), null).thenApply(n -> item(n, cfgID));
	}

	@Override
	public CompletionStage<DMSItem> renameDMSItem(DMSItem item, String name, OBUser user) {
		String cfgID = item.getDmsConfigID();
		return get(getDmsConfig(cfgID), "PUT", "items/" + enc(item.getIDDMS()), Json.newObject().put("name", name), null).thenApply(n -> item(n, cfgID));
	}

	@Override
	public CompletionStage<List<JsonNode>> getWorkflows() {
		// Asks each config in turn and blocks for each one. Each workflow is tagged with its
		// config id, and a config that fails adds no workflows instead of failing the whole list.
		return CompletableFuture.supplyAsync(() -> Streams.stream(configDAO.getAll()).flatMap(c -> get(c, "GET", "workflows", null, null).thenApply(list -> Streams.stream(list)
				.map(w -> (JsonNode) ((ObjectNode) w).put("dmsConfigID", c.getIdString()))).exceptionally(e -> {
			logger.error("Can not read the workflows of DMS " + c.getName(), e);
			return Stream.empty();
		}).join()).toList());
	}

	@Override
	public CompletionStage<List<DMSComment>> getDMSCommentsFromDocument(DocumentBean bean, String dmsConfigID) {
		// Null when the document was not sent to this DMS; the result is then empty, with no call
		// made.
		String idDMS = outputs(bean).getDmsIds().get(dmsConfigID);
		if (idDMS == null) {
			return CompletableFuture.completedFuture(new ArrayList<>());
		}
		return get(getDmsConfig(dmsConfigID), "GET", "documents/" + enc(idDMS) + "/comments", null, null).thenApply(n -> list(n, DMSComment.class)).exceptionally(e -> {
			logger.error("Can not read the DMS comments of " + bean.getIdString(), e);
			return new ArrayList<>();
		});
	}

	@Override
	public int addNewComment(DMSConfig dmsConfig, String idDocument, DMSComment comment, DMSUser user, String idTask) {
		if (dmsConfig == null) {
			// Codes follow HTTP: 404 for an unknown config or document, 201 for a queued comment,
			// otherwise the DMS status.
			return 404;
		}
		DocumentBeanDao beanDao = beanDaoFactory.create(hostContext);
		DocumentBean bean = beanDao.getById(idDocument);
		if (bean == null) {
			return 404;
		}
		// Author fields come from the DMS user and replace whatever the comment held.
		comment.setIdTask(idTask);
		comment.setAuthorID(user.getIdDMSUser());
		comment.setAuthor(user.getFullName());
		DocumentOutputs outputs = outputs(bean);
		String idDMS = outputs.getDmsIds().get(dmsConfig.getIdString());
		if (idDMS == null) {
			// Not in the DMS yet: kept with the document and posted when it is sent
			comment.setDate(System.currentTimeMillis());
			// Created on demand. The queue is keyed by config id, so each DMS later gets only its
			// own comments.
			if (outputs.getWaitingComments() == null) {
				outputs.setWaitingComments(new LinkedHashMap<>());
			}
			outputs.getWaitingComments().computeIfAbsent(dmsConfig.getIdString(), k -> new ArrayList<>()).add(comment);
			// Persisted at once, so the queue is kept until send posts it.
			beanDao.saveWithoutRpage(bean);
			return 201;
		}
		return status(dmsConfig, "POST", "documents/" + enc(idDMS) + "/comments", comment, user.getIdDMSUser());
	}

	@Override
	public boolean editComment(DMSConfig dmsConfig, DMSComment comment, DMSUser user) {
		// Only exactly 200 counts as success.
		return status(dmsConfig, "PUT", "comments/" + comment.getId(), Json.newObject().put("text", comment.getText()), user.getIdDMSUser()) == 200;
	}

	@Override
	public boolean deleteDMSComments(DMSConfig dmsConfig, List<String> ids, DMSUser user) {
		// Every id is tried even after a failure. The result is true only if all answered 2xx, and
		// true for an empty list.
		return ids.stream().map(id -> status(dmsConfig, "DELETE", "comments/" + enc(id), null, user.getIdDMSUser()) / 100 == 2).reduce(true, Boolean::logicalAnd);
	}

	@Override
	public DMSTaskValidation handleExternTaskValidation(OBUser user, DMSTaskValidation validation) {
		if (validation == null || validation.getIdTask() == null) {
			return null;
		}
		DMSConfig cfg = getDmsConfig(validation.getDmsConfigID());
		// Users that are not DMS users validate without an actor header.
		String actor = user instanceof DMSUser ? ((DMSUser) user).getIdDMSUser() : null;
		ObjectNode body = Json.newObject().put("approved", validation.isApproved()).put("comment", validation.getComment());
		// Any failure, from a missing config to a non-2xx answer, gives null.
		return get(cfg, "POST", "tasks/" + enc(validation.getIdTask()), body, actor).thenApply(r -> {
			validation.setStatus(r.path("status").asText());
			return validation;
		}).exceptionally(e -> null).join();
	}

	@Override
	public List<DMSList> getDMSLists(DMSConfig dmsConfig, boolean refresh) {
		// Blocks, and a failed call throws.
		return list(get(dmsConfig, "GET", "lists", null, null).join(), DMSList.class);
	}

	@Override
	public List<String> getCaptureItems() {
		// The capture items synchronizeList accepts; captureItemValues answers each of them.
		return List.of("THIRDPARTS", "BUYERS", "DOCUMENT_TYPES");
	}

	@Override
	public void synchronizeList(DMSConfig dmsConfig, List<DMSListMappingItem> items, boolean deleteOldValues, OBUser user, String sessionID)
			throws OBAlreadyProcessingException {
		// A host-wide flag: at most one list sync runs per host at a time, across all configs.
		AtomicBoolean running = hostContext.getState("dms.list.sync", AtomicBoolean::new);
		if (!running.compareAndSet(false, true)) {
			throw new OBAlreadyProcessingException("A DMS list synchronization is already running");
		}
		try {
			// Indexed by id so each mapping item finds its list; items that name an unknown list
			// are skipped.
			Map<String, DMSList> lists = getDMSLists(dmsConfig, true).stream().collect(Collectors.toMap(DMSList::getId, l -> l));
			for (DMSListMappingItem item : items == null ? List.<DMSListMappingItem>of() : items) {
				DMSList list = lists.get(item.idList());
				if (list == null) {
					continue;
				}
				// Old values come first unless deleteOldValues is set, then capture values are
				// appended without duplicates. Example: old A, B and capture B, C give A, B, C, or
				// B, C with deletion.
				Set<String> values = new LinkedHashSet<>(deleteOldValues ? List.of() : list.getValues());
				values.addAll(captureItemValues(item.captureItem()));
				get(dmsConfig, "PUT", "lists/" + enc(list.getId()), Json.newObject().set("values", Json.toJson(values)), null).join();
			}
			audit(user, Log.ACTION.UPDATE, "DMS lists synchronized", dmsConfig.getIdString());
		} finally {
			// Released in finally, so a failed sync does not block later ones.
			running.set(false);
		}
	}

	// The index variables of the template (else of the generic template of the document type), with the third party
	// and buyer ones; null when neither the template nor the document type is found
	private List<DMSMappingVariable> variables(String idDocumentType, Template template, boolean containThirdPart) {
		Template source = template;
		// The document type must exist. Its generic template stands in, or an empty template when
		// none loads, which then yields only the third-party and buyer variables.
		if (source == null && idDocumentType != null && documentTypeServiceFactory.create(hostContext).getByID(idDocumentType) != null) {
			source = Objects.requireNonNullElseGet(templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(idDocumentType), Template::new);
		}
		if (source == null) {
			return null;
		}
		List<DMSMappingVariable> variables = new ArrayList<>();
		if (source.getExtractors() != null) {
			// Extractors without an index id are skipped. An extractor's label, when it has one,
			// becomes the variable label, otherwise the index id does.
			source.getExtractors().stream().filter(e -> e != null && e.getIndexID() != null).forEach(e -> variables.add(new DMSMappingVariable(e.getIndexID(),
					e instanceof DocIndexExtractorImpl x && x.getLabel() != null ? x.getLabel() : e.getIndexID(), "INDEX")));
		}
		if (containThirdPart) {
			variables.add(new DMSMappingVariable(THIRDPART, "Third party", "THIRDPART"));
		}
		// The buyer variable is always added.
		variables.add(new DMSMappingVariable(BUYER, "Buyer", "BUYER"));
		return variables;
	}

	private static Map<String, String> values(DocumentBean bean) {
		Map<String, String> values = new LinkedHashMap<>();
		if (bean.getFlatDocumentIndexes() != null && bean.getFlatDocumentIndexes().getIndexes() != null) {
			for (AIndexInfo index : bean.getFlatDocumentIndexes().getIndexes()) {
				// Null indexes and null values are skipped, and list values are joined with a
				// comma and a space, so a list of a and b gives "a, b".
				Object value = index == null ? null : index.value();
				if (value != null) {
					values.put(index.getIndexID(), value instanceof List<?> l ? StringUtils.join(l, ", ") : value.toString());
				}
			}
		}
		if (bean.getThirdPart() != null) {
			// Uses the same keys as the variables, so binds to them find their value here.
			values.put(THIRDPART, bean.getThirdPart().getName());
		}
		if (bean.getBuyer() != null) {
			values.put(BUYER, bean.getBuyer().getName());
		}
		return values;
	}

	private List<String> captureItemValues(String captureItem) {
		// String.valueOf turns null into "null", which falls to the default and gives no values.
		return (switch (String.valueOf(captureItem)) {
			case "THIRDPARTS" -> Streams.stream(thirdPartDAOFactory.create(hostContext).getAll()).map(t -> t.getName());
			case "BUYERS" -> Streams.stream(buyerDAOFactory.create(hostContext).getAll()).map(b -> b.getName());
			case "DOCUMENT_TYPES" -> Streams.stream(documentTypeServiceFactory.create(hostContext).getAll()).map(d -> d.getName());
			// Null names are dropped and duplicates removed, in first-seen order.
			default -> Stream.<String>empty();
		}).filter(Objects::nonNull).distinct().collect(Collectors.toList());
	}

	@Override
	public CompletionStage<Map<String, Integer>> getNBDocumentsToAbsorb(String idBuyer) {
		// Runs on the common pool and waits for each config in turn.
		return CompletableFuture.supplyAsync(() -> {
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (DMSConfig cfg : configDAO.withInput()) {
				// With no buyer asked for, or a config without an input buyer, the config is
				// counted.
				if (idBuyer == null || cfg.getInputBuyerID() == null || idBuyer.equals(cfg.getInputBuyerID())) {
					counts.put(cfg.getIdString(), inputDocuments(cfg).thenApply(List::size).exceptionally(e -> {
						logger.error("Can not read the input folder of DMS " + cfg.getName(), e);
						// A failing config counts zero instead of failing all the counts.
						return 0;
					}).join());
				}
			}
			return counts;
		});
	}

	private CompletableFuture<List<DMSItem>> inputDocuments(DMSConfig cfg) {
		// Only documents are absorbed, not subfolders.
		return getContentOfDMSFolder(new DMSFolder(cfg.getInputFolderID(), cfg.getIdString()), true).toCompletableFuture()
				.thenApply(items -> items.stream().filter(DMSDocument.class::isInstance).toList());
	}

	@Override
	public int absorb(String dmsConfigID) {
		DMSConfig cfg = configDAO.getByID(dmsConfigID);
		if (cfg == null || StringUtils.isEmpty(cfg.getInputFolderID())) {
			return 0;
		}
		// Empty when the config has no input buyer.
		List<String> buyers = Stream.ofNullable(cfg.getInputBuyerID()).toList();
		int absorbed = 0;
		// Blocks for the folder listing, so a failure there throws out of absorb; failures for
		// single documents are logged and skipped.
		for (DMSItem doc : inputDocuments(cfg).join()) {
			try {
				byte[] content = getDocumentContent(dmsConfigID, doc.getIDDMS()).join();
				if (content == null) {
					continue;
				}
				// nanoTime keeps the names apart if the same DMS id is fetched twice.
				File file = new File(hostContext.getTempFolder(), "dms-" + doc.getIDDMS() + "-" + System.nanoTime());
				Files.write(file.toPath(), content);
				uploadFactory.create(hostContext).processFile(file, new OBProductInputWay(ProductIWType.DMS, buyers, dmsConfigID, doc.getIDDMS()),
						doc.getName(), false);
				// The DMS copy is deleted only after processFile has returned, so a document whose
				// upload throws stays in the input folder for a later run.
				status(cfg, "DELETE", "documents/" + enc(doc.getIDDMS()), null, null);
				absorbed++;
			} catch (Exception e) {
				logger.error("Can not absorb DMS document " + doc.getIDDMS(), e);
			}
		}
		logger.info("DMS input {}: {} document(s) absorbed", cfg.getName(), absorbed);
		return absorbed;
	}

	private static DocumentOutputs outputs(DocumentBean bean) {
		// Creates the outputs on demand so callers can always add to them; the change is kept only
		// when a caller saves the bean.
		if (bean.getDocumentOutputs() == null) {
			bean.setDocumentOutputs(new DocumentOutputs());
		}
		return bean.getDocumentOutputs();
	}

	private static String enc(String s) {
		// URLEncoder does form encoding and turns spaces into +, which a path would keep as is, so
		// spaces become %20. A null becomes the text "null".
		return java.net.URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8).replace("+", "%20");
	}
}
