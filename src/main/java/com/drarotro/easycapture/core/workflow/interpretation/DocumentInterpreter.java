/*
 * Interprets one stored document. It reads the words of each PDF page, picks the buyer among those
 * of the document's input way, scores the buyer's third parties against the text, and chooses a
 * template whose extractors yield index values. interpret runs these steps in order, because the
 * third-party and template lookups need the buyer. It then records WORKFLOW_DONE, or ERROR with a
 * message, and saves the bean. Texts are compared after normalize, which removes case, whitespace,
 * dots and hyphens.
 */
package com.drarotro.easycapture.core.workflow.interpretation;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.PdfTools.PageText;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.PdfTools;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.SimpleIndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.docData.RWord;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.buyer.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.document.DocumentService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.ZoneIndexCustomization;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Interpretation of one document: page text from the PDF text layer, buyer, third party, template and indexes. */
@Singleton
public class DocumentInterpreter {
	private static final OBLogger logger = new OBLogger(DocumentInterpreter.class);

	private final DocumentBeanDaoFactory documentBeanDaoFactory;
	private final DocumentFileDaoFactory documentFileDaoFactory;
	private final IBuyerServiceFactory buyerServiceFactory;
	private final IThirdPartServiceFactory thirdPartServiceFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;

	@Inject
	public DocumentInterpreter(DocumentBeanDaoFactory documentBeanDaoFactory, DocumentFileDaoFactory documentFileDaoFactory,
			IBuyerServiceFactory buyerServiceFactory, IThirdPartServiceFactory thirdPartServiceFactory,
			ITemplateLoaderFactory templateLoaderFactory, IAssociatedTemplateServiceFactory associatedTemplateServiceFactory) {
		this.documentBeanDaoFactory = documentBeanDaoFactory;
		this.documentFileDaoFactory = documentFileDaoFactory;
		this.buyerServiceFactory = buyerServiceFactory;
		this.thirdPartServiceFactory = thirdPartServiceFactory;
		this.templateLoaderFactory = templateLoaderFactory;
		this.associatedTemplateServiceFactory = associatedTemplateServiceFactory;
	}

	/**
	 * The PDF is downloaded into a temporary file in the host's temp folder. A false download
	 * result throws IllegalStateException, and the file, once created, is deleted in every case.
	 */
	public List<PageText> readPages(HostContext hostContext, String fileId) throws Exception {
		File file = File.createTempFile("interpret_", ".pdf", hostContext.getTempFolder());
		try {
			if (!documentFileDaoFactory.create(hostContext).download(fileId, file))
				throw new IllegalStateException("The file of the document is missing");
			return PdfTools.extractText(file);
		} finally {
			file.delete();
		}
	}

	public static String pageText(PageText page) {
		return page.words().stream().map(RWord::text).collect(Collectors.joining(" "));
	}

	/** Ends in WORKFLOW_DONE or in ERROR with the reason; with keepParts a third party and template already set are kept. */
	public DocumentBean interpret(HostContext hostContext, DocumentBean bean, boolean keepParts, boolean unlockAfter) {
		// Any failure below, a missing buyer or file included, is caught, so the unlockAfter step
		// and the save still run. The bean is saved in ERROR state with the exception's message,
		// or with its class name when the message is null.
		try {
			List<PageText> pages = readPages(hostContext, bean.getFileId());
			bean.applyPageSizes(PdfTools.pageSizes(pages));
			String text = pages.stream().map(DocumentInterpreter::pageText).collect(Collectors.joining("\n"));

			// A buyer already set on the bean is kept, even when keepParts is false.
			Buyer buyer = bean.getBuyer() != null ? bean.getBuyer() : findBuyer(hostContext, bean, text);
			if (buyer == null)
				throw new IllegalStateException("No buyer for the document");
			bean.setBuyer(buyer);
			if (!keepParts || bean.getThirdPart() == null)
				bean.setThirdPart(findThirdPart(hostContext, buyer, text));
			// Clearing the template ID makes applyTemplate score the generic templates instead of
			// keeping the current one.
			if (!keepParts)
				bean.setTemplateID(null);
			applyTemplate(hostContext, bean, pages);
			bean.setErrorMessage(null);
			bean.changeState(DocumentState.WORKFLOW_DONE);
		} catch (Exception e) {
			logger.error(hostContext, "Interpretation of document " + bean.getIdString() + " failed", e);
			bean.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
			bean.changeState(DocumentState.ERROR);
		}
		if (unlockAfter)
			bean.lock(false, null, null, null);
		documentBeanDaoFactory.create(hostContext).save(bean);
		return bean;
	}

	/** Among the buyers of the input way, the first whose name is in the text, else the first. */
	private Buyer findBuyer(HostContext hostContext, DocumentBean bean, String text) {
		// Unknown buyer IDs are skipped. A blank name would normalize to an empty string, which
		// every text contains, so blank names are not matched. Example: the name Blue-Lake Ltd.
		// and the text blue lake ltd both normalize to BLUELAKELTD and match.
		if (bean.getInputWay() == null || bean.getInputWay().getBuyerIDs() == null)
			return null;
		IBuyerService buyerService = buyerServiceFactory.create(hostContext);
		Buyer first = null;
		String upper = normalize(text);
		for (String id : bean.getInputWay().getBuyerIDs()) {
			Buyer b = buyerService.getBuyerByID(id);
			if (b == null)
				continue;
			if (first == null)
				first = b;
			if (b.getName() != null && !b.getName().isBlank() && upper.contains(normalize(b.getName())))
				return b;
		}
		return first;
	}

	/**
	 * Locale.ROOT keeps upper-casing independent of the default locale.
	 */
	static String normalize(String s) {
		return s.toUpperCase(Locale.ROOT).replaceAll("[\\s.\\-]", "");
	}

	/** The buyer's third party whose name or identifiers (values) appear in the text, the longest match winning. */
	private ThirdPart findThirdPart(HostContext hostContext, Buyer buyer, String text) {
		String upper = normalize(text);
		ThirdPart best = null;
		int bestScore = 0;
		for (ThirdPart tp : thirdPartServiceFactory.create(hostContext).getThirdParts(buyer.getIdString(), "_", 0, null, "_",
				0, "_")) {
			// A name of at least 3 characters found in the text adds its length. Each identifier
			// of at least 5 normalized characters found adds 10 plus its length. Example: a found
			// six-letter name and a found ten-character identifier score 6 + 10 + 10 = 26. The
			// strict comparison keeps the earlier third party on a tie, and no match gives null.
			int score = 0;
			if (tp.getName() != null && tp.getName().length() >= 3 && upper.contains(normalize(tp.getName())))
				score += tp.getName().length();
			if (tp.getValues() != null)
				for (String v : tp.getValues().values())
					if (v != null && normalize(v).length() >= 5 && upper.contains(normalize(v)))
						score += 10 + v.length();
			if (score > bestScore) {
				best = tp;
				bestScore = score;
			}
		}
		return best;
	}

	/** Keeps the document's template if set, else takes the generic one (of its type) finding the most index values. */
	private void applyTemplate(HostContext hostContext, DocumentBean bean, List<PageText> pages) {
		List<String> texts = pages.stream().map(DocumentInterpreter::pageText).toList();
		IAssociatedTemplateService associated = associatedTemplateServiceFactory.create(hostContext);
		Template template = bean.getTemplateID() != null
				? associated.loadTemplate(bean.getTemplateID(), bean.getBuyer(), bean.getThirdPart())
				: null;
		// A set template ID that the associated-template service cannot resolve falls back to the
		// generic search below.
		List<AIndexInfo> indexes = template != null ? extract(template, texts, pages) : null;
		if (template == null) {
			int best = -1;
			for (Template generic : templateLoaderFactory.create(hostContext).getGenericTemplates()) {
				// A document without a type tries every generic; a document with a type tries only
				// the generics of that type.
				if (bean.getDocumentType() != null && !bean.getDocumentType().equals(generic.getDocumentType()))
					continue;
				Template candidate = associated.loadTemplate(generic.getIdString(), bean.getBuyer(), bean.getThirdPart());
				if (candidate == null)
					continue;
				List<AIndexInfo> found = extract(candidate, texts, pages);
				// Each index value found counts 2 and being the default counts 1, so the default
				// only breaks ties. Example: a default with 3 values scores 7 and loses to another
				// with 4 values, which scores 8. best starts at -1, so the first candidate is
				// taken even with no values, and equal scores keep the earlier one.
				int score = 2 * (int) found.stream().filter(i -> i.value() != null).count()
						+ (candidate.isDefaultTemplate() ? 1 : 0);
				if (score > best) {
					best = score;
					template = candidate;
					indexes = found;
				}
			}
		}
		if (template == null) {
			bean.setTemplateID(null);
			bean.setFlatDocumentIndexes(null);
			return;
		}
		// A version is recorded by its parentID, so the bean refers to the generic template. The
		// bean's document type follows the chosen template.
		bean.setTemplateID(template.getParentID() != null ? template.getParentID() : template.getIdString());
		bean.setDocumentType(template.getDocumentType());
		FlatDocumentIndexes flat = new FlatDocumentIndexes(indexes);
		flat.formatIndexes(hostContext.getHostConfiguration());
		bean.setFlatDocumentIndexes(flat);
	}

	/**
	 * Builds one entry per DocIndexExtractorImpl, with a null value when nothing is extracted or a
	 * rule rejects the value. Other extractor implementations are skipped.
	 */
	static List<AIndexInfo> extract(Template template, List<String> texts, List<PageText> pages) {
		List<AIndexInfo> indexes = new ArrayList<>();
		if (template.getExtractors() == null)
			return indexes;
		for (DocIndexExtractor e : template.getExtractors()) {
			if (!(e instanceof DocIndexExtractorImpl extractor))
				continue;
			ZoneIndexCustomization z = extractor.getZone();
			// A zoned extractor reads only the text inside its rectangle, with the 1-based page
			// turned into a 0-based index. Otherwise it sees the text of every page.
			String value = extractor.extract(z == null ? texts : List.of(DocumentService.zoneText(pages, z.getPage() - 1,
					new Rectangle(z.getX(), z.getY(), z.getWidth(), z.getHeight()))));
			if (value != null)
				value = value.trim();
			// Rules are checked in order. The first failing rule nulls the value, and the
			// remaining rules are skipped.
			for (ARuleIndex rule : extractor.getRules())
				if (value != null && !rule.check(value))
					value = null;
			SimpleIndexInfo info = new SimpleIndexInfo();
			info.setIndexID(extractor.getIndexID());
			info.setValue(value);
			indexes.add(info);
		}
		return indexes;
	}
}
