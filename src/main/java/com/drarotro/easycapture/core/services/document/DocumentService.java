/*
 * Reads and queries document beans for one host. It offers filtered, paged listing restricted to
 * the buyers the user's groups allow, lookups by ids, text from a page zone, and text search
 * across pages, and it delegates export and one-click validation to other services. Both text
 * features read page words through the interpreter and order them with readingOrder, a sort by
 * line and then by x. Search joins each page's words without whitespace and maps every character
 * back to its word, so one match can span several words and returns the union of their rectangles.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.PdfTools.PageText;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.docData.RWord;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.TextZone;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.workflow.interpretation.DocumentInterpreter;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.conversions.Bson;

public class DocumentService implements IDocumentService {
	private static final OBLogger logger = new OBLogger(DocumentService.class);

	private final HostContext hostContext;
	private final DocumentBeanDao documentBeanDao;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final DocumentInterpreter interpreter;
	private final IInvoiceWorkflowFacadeFactory invoiceWorkflowFacadeFactory;
	private final IManageOutputServiceFactory manageOutputServiceFactory;

	@Inject
	public DocumentService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory,
			IBuyerServiceFactory buyerServiceFactory, IThirdPartServiceFactory thirdPartServiceFactory,
			DocumentInterpreter interpreter, IInvoiceWorkflowFacadeFactory invoiceWorkflowFacadeFactory,
			IManageOutputServiceFactory manageOutputServiceFactory) {
		this.hostContext = hostContext;
		this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
		this.buyerServiceFactory = buyerServiceFactory;
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.interpreter = interpreter;
		this.invoiceWorkflowFacadeFactory = invoiceWorkflowFacadeFactory;
		this.manageOutputServiceFactory = manageOutputServiceFactory;
	}

	/**
	 * Null, blank, "_" and "null" all count as no value, so these placeholders add no filter.
	 */
	private static boolean given(String s) {
		return s != null && !s.isBlank() && !"_".equals(s) && !"null".equals(s);
	}

	/**
	 * Any failure is logged and completes the stage with null instead of failing it.
	 */
	@Override
	public CompletionStage<DocumentInfoContainer> getFilteredInvoiceDocs(OBUser user, int limit, int page, String buyer,
			String documentType, String state, USER_DISPLAY display, String text, String taskID, String sortColumn,
			Boolean sortAscending, boolean inTrash) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				List<Bson> filters = new ArrayList<>();
				filters.add(inTrash ? DocumentBeanService.deletedStates() : DocumentBeanService.notDeletedStates());
				filters.add(buyersOf(user));
				if (given(buyer))
					filters.add(Filters.eq("buyer.id", buyer));
				if (given(documentType))
					filters.add(Filters.eq("documentType", documentType));
				// A comma list matches any of its states, e.g. "ERROR,WORKFLOW_DONE"; the parts
				// are not trimmed.
				if (given(state))
					filters.add(Filters.in("state", Arrays.asList(state.split(","))));
				if (display == USER_DISPLAY.DMS)
					filters.add(Filters.ne("documentOutputs.validationTask", null));
				if (given(taskID))
					filters.add(Filters.eq("documentOutputs.validationTask.idTask", taskID));
				if (given(text)) {
					// The text is quoted, so regex characters match literally, case-insensitively,
					// anywhere in the file, buyer or third-party name.
					Pattern p = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
					filters.add(Filters.or(Filters.regex("fileName", p), Filters.regex("buyer.name", p),
							Filters.regex("thirdPart.name", p)));
				}
				Bson filter = Filters.and(filters);
				// A given column sorts ascending unless sortAscending is false; with no column,
				// the newest creationDate comes first.
				Bson sort = given(sortColumn)
						? (sortAscending == null || sortAscending ? Sorts.ascending(sortColumn) : Sorts.descending(sortColumn))
						: Sorts.descending("creationDate");
				// The skip is page times limit, e.g. page 2 with limit 20 skips 40, and a negative
				// page counts as 0. A non-positive limit skips nothing. The total count uses the
				// same filter without paging.
				return new DocumentInfoContainer(documentBeanDao.find(filter, sort, limit > 0 ? Math.max(page, 0) * limit : 0, limit)
						.map(DocumentInformation::new).into(new ArrayList<>()), documentBeanDao.count(filter));
			} catch (Exception e) {
				logger.error(hostContext, "Can't list documents", e);
				return null;
			}
		});
	}

	@Override
	public DocumentInfoContainer getByIDs(OBUser user, String[] ids) {
		// Locked documents are kept, and from and to of -1 turn slicing off.
		List<DocumentInformation> docs = documentsBeanToDocumentInformation(documentBeanDao.getById(ids, buyersOf(user)), user, null, true, -1L, -1L);
		return new DocumentInfoContainer(docs, docs.size());
	}

	/** The documents of the buyers that the user's groups give, or all for an administrator or a group of all buyers. */
	private static Bson buyersOf(OBUser user) {
		// A restricted user whose groups list no buyers gets an in-filter with an empty list,
		// which matches no document. A null user is not restricted.
		return user != null && !user.isAdministrator() && user.getGroups().stream().noneMatch(Group::isAllBuyers)
				? Filters.in("buyer.id", user.getGroups().stream().flatMap(g -> g.getBuyers().stream()).toList()) : Filters.empty();
	}

	@Override
	public DocumentInfoContainer getDocumentToExport(OBUser user, int limit, int page, String buyer, String documentType,
			String connectorID) {
		return manageOutputServiceFactory.create(hostContext).getDocumentToExport(user, limit, page, buyer, documentType, connectorID);
	}

	@Override
	public DocumentBean refreshBuyerAndThirdPart(String id) {
		DocumentBean bean = documentBeanDao.getById(id);
		if (bean == null)
			return null;
		// Replaces the embedded buyer and third part with their current stored versions; a
		// reference that no longer resolves keeps the old embedded copy.
		Optional.ofNullable(bean.getBuyer()).map(b -> buyerServiceFactory.create(hostContext).getBuyerByID(b.getIdString()))
				.ifPresent(bean::setBuyer);
		Optional.ofNullable(bean.getThirdPart())
				.map(t -> thirdPartServiceFactory.create(hostContext).getThirdPartById(t.getIdString())).ifPresent(bean::setThirdPart);
		return documentBeanDao.saveWithoutRpage(bean);
	}

	@Override
	public DocumentBean getDocument(String id) {
		return documentBeanDao.getById(id);
	}

	@Override
	public void save(DocumentBean bean) {
		bean.setModificationDate(System.currentTimeMillis());
		documentBeanDao.save(bean);
	}

	@Override
	public void unlockFromUser(String login, String sessionID) {
		// login is ignored: every lock held by the session id is released.
		documentBeanDao.unlock(Filters.and(Filters.eq("locked", true), Filters.eq("userEditingID", sessionID)));
	}

	/**
	 * Unknown documents and read failures give an empty list, which zoneText and the search treat
	 * as a page-less document.
	 */
	private List<PageText> pages(String id) {
		DocumentBean bean = documentBeanDao.getById(id);
		try {
			return bean == null ? List.of() : interpreter.readPages(hostContext, bean.getFileId());
		} catch (Exception e) {
			logger.error(hostContext, "Can't read the text of document " + id, e);
			return List.of();
		}
	}

	/** Words sorted in reading order: by line (centres within half a word height), then left to right. */
	static List<RWord> readingOrder(List<RWord> words) {
		List<RWord> ordered = new ArrayList<>(words);
		ordered.sort(Comparator.comparingDouble(w -> w.rectangle().cy()));
		// Keyed by instance, so two equal-valued words still keep their own line numbers.
		Map<RWord, Integer> line = new IdentityHashMap<>();
		double lineCentre = Double.NEGATIVE_INFINITY;
		int n = 0;
		for (RWord w : ordered) {
			if (w.rectangle().cy() - lineCentre > w.rectangle().getHeight() / 2) {
				lineCentre = w.rectangle().cy();
				n++;
			}
			line.put(w, n);
		}
		ordered.sort(Comparator.<RWord>comparingInt(line::get).thenComparingDouble(w -> w.rectangle().getX()));
		return ordered;
	}

	@Override
	public String getTextFromZone(String id, int page, Rectangle zone) {
		return zoneText(pages(id), page, zone);
	}

	/**
	 * A page index out of range gives an empty string. A word belongs to the zone when its centre
	 * is inside it, and the words are joined with single spaces.
	 */
	public static String zoneText(List<PageText> pages, int page, Rectangle zone) {
		if (page < 0 || page >= pages.size())
			return "";
		return readingOrder(pages.get(page).words().stream().filter(w -> zone.contains(w.rectangle().cx(), w.rectangle().cy()))
				.toList()).stream().map(RWord::text).collect(Collectors.joining(" "));
	}

	@Override
	public List<TextZone> searchTextOnDocument(String id, String text) {
		List<TextZone> found = new ArrayList<>();
		// Whitespace is stripped and case is lowered on both sides, so "Total Due" matches the
		// adjacent words "TOTAL" and "due".
		String wanted = text == null ? "" : text.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
		if (wanted.isEmpty())
			return found;
		List<PageText> pages = pages(id);
		for (int p = 0; p < pages.size(); p++) {
			List<RWord> words = readingOrder(pages.get(p).words());
			StringBuilder all = new StringBuilder();
			// For each character of all, owner holds the index of the word that character came
			// from.
			List<Integer> owner = new ArrayList<>();
			for (int w = 0; w < words.size(); w++) {
				String t = words.get(w).text().replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
				all.append(t);
				for (int k = 0; k < t.length(); k++)
					owner.add(w);
			}
			// Restarting at at + 1 also finds overlapping matches, e.g. "aa" in "aaa" at positions
			// 0 and 1.
			for (int at = all.indexOf(wanted); at >= 0; at = all.indexOf(wanted, at + 1)) {
				// The first and last owners bound the word span; the zone is the union of those
				// words' rectangles, and the text is their original words joined by spaces.
				int first = owner.get(at), last = owner.get(at + wanted.length() - 1);
				Rectangle r = words.get(first).rectangle();
				StringBuilder matched = new StringBuilder(words.get(first).text());
				for (int w = first + 1; w <= last; w++) {
					r = r.union(words.get(w).rectangle());
					matched.append(' ').append(words.get(w).text());
				}
				found.add(new TextZone(p, matched.toString(), r));
			}
		}
		return found;
	}

	@Override
	public List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user) {
		return invoiceWorkflowFacadeFactory.create(hostContext).validateOneClicDocuments(ids, user);
	}

	@Override
	public void exportDocuments(String[] ids, String connectorID, OBUser user) {
		manageOutputServiceFactory.create(hostContext).exportDocuments(ids, connectorID, user);
	}

	@Override
	public Iterable<DocumentBean> getDocumentExportNotSend(String[] ids) {
		// Keeps documents with no outputs or whose outputs do not report a successful send.
		return StreamSupport.stream(documentBeanDao.getById(ids).spliterator(), false)
				.filter(b -> b.getDocumentOutputs() == null || !b.getDocumentOutputs().isSentSuccess()).toList();
	}

	@Override
	public List<DocumentInformation> documentsBeanToDocumentInformation(Iterable<DocumentBean> beans, OBUser user,
			String taskID, boolean withLocked, long from, long to) {
		Stream<DocumentInformation> docs = StreamSupport.stream(beans.spliterator(), false)
				.filter(b -> withLocked || !b.isLocked()).map(DocumentInformation::new);
		// Locked beans are filtered out before slicing. Slicing applies only when from >= 0 and to
		// >= from; from 10 and to 30 keep items 10 through 29.
		return (from >= 0 && to >= from ? docs.skip(from).limit(to - from) : docs).collect(Collectors.toList());
	}

	@Override
	public CompletionStage<Map<String, List<String>>> checkAccountingExport(String[] ids) {
		return manageOutputServiceFactory.create(hostContext).checkAccountingExport(ids);
	}
}
