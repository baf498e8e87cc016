/*
 * Static helpers over Apache PDFBox, most of which load a file, do one job and close it in a
 * try-with-resources block: they detect a PDF by its header, wrap an image as a one-page PDF,
 * count or render pages, read words with their boxes, rotate pages and copy page ranges.
 * extractText returns one PageText per page, with boxes already in the turned page's orientation.
 * pageSizes indexes those sizes by 0-based page.
 */
package com.drarotro.easycapture.core.actors.heavytask.pdftools;

import com.drarotro.easycapture.core.model.docData.RWord;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.module.pdf.ImgFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** PDF work done with Apache PDFBox: pages, text layer, images, rotation, split and merge. */
public final class PdfTools {

	/** Words in points from the top-left corner of the rotated page. */
	public record PageText(Rectangle size, List<RWord> words) {
	}

	public static boolean isPdf(File file) throws IOException {
		try (var in = java.nio.file.Files.newInputStream(file.toPath())) {
			// Reads at most five bytes; a shorter file gives a shorter string and so false.
			return new String(in.readNBytes(5), java.nio.charset.StandardCharsets.ISO_8859_1).equals("%PDF-");
		}
	}

	public static void imageToPdf(File image, File target) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDImageXObject img = PDImageXObject.createFromFileByContent(image, doc);
			PDPage page = new PDPage(new PDRectangle(img.getWidth(), img.getHeight()));
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.drawImage(img, 0, 0, img.getWidth(), img.getHeight());
			}
			doc.save(target);
		}
	}

	public static int pageCount(File pdf) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return doc.getNumberOfPages();
		}
	}

	public static byte[] renderPage(File pdf, int page, int dpi, ImgFormat format) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			// page is 0-based; a dpi of zero or less falls back to 150.
			BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(page, dpi > 0 ? dpi : 150, ImageType.RGB);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, format.getExtension(), out);
			return out.toByteArray();
		}
	}

	private static Rectangle size(PDPage page) {
		PDRectangle box = page.getCropBox();
		// A page turned by 90 or 270 degrees swaps width and height: a 595 x 842 crop box with
		// /Rotate 90 gives 842 x 595.
		boolean turned = page.getRotation() % 180 != 0;
		return new Rectangle(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
	}

	public static List<PageText> extractText(File pdf) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			List<PageText> pages = new ArrayList<>();
			// One PageText per page is created up front because the stripper fills them by page
			// number as it reads.
			for (PDPage page : doc.getPages())
				pages.add(new PageText(size(page), new ArrayList<>()));
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					Rectangle r = null;
					StringBuilder word = new StringBuilder();
					// getCurrentPageNo is 1-based, hence the minus one.
					List<RWord> words = pages.get(getCurrentPageNo() - 1).words();
					for (TextPosition tp : positions) {
						// A blank or missing character ends the current word, which is stored only
						// if it holds at least one visible character.
						if (tp.getUnicode() == null || tp.getUnicode().isBlank()) {
							if (r != null)
								words.add(new RWord(word.toString(), r));
							r = null;
							word.setLength(0);
							continue;
						}
						// The text position's y is at the baseline, so the height is subtracted to
						// get the character box's top.
						Rectangle c = new Rectangle(tp.getXDirAdj(), tp.getYDirAdj() - tp.getHeightDir(), tp.getWidthDirAdj(),
								tp.getHeightDir());
						// Each character's box is merged into the word's box, so the rectangle
						// spans the whole word.
						r = r == null ? c : r.union(c);
						word.append(tp.getUnicode());
					}
					// Stores the last word when no blank followed it.
					if (r != null)
						words.add(new RWord(word.toString(), r));
				}
			};
			stripper.setSortByPosition(true);
			stripper.getText(doc);
			for (int i = 0; i < pages.size(); i++) {
				PDPage page = doc.getPage(i);
				// Maps each box from the unrotated page onto the page as turned by its /Rotate,
				// the same orientation size reports.
				pages.get(i).words().replaceAll(w -> new RWord(w.text(), rotated(w.rectangle(), page)));
			}
			return pages;
		}
	}

	public static Map<Integer, Rectangle> pageSizes(List<PageText> pages) {
		Map<Integer, Rectangle> sizes = new HashMap<>();
		for (int p = 0; p < pages.size(); p++)
			sizes.put(p, pages.get(p).size());
		return sizes;
	}

	/** A rectangle of the unrotated page seen on the page turned by its /Rotate (clockwise). */
	private static Rectangle rotated(Rectangle r, PDPage page) {
		// With /Rotate 90 on a 600 x 800 crop box, a box at x=10, y=20, 30 wide and 40 high
		// becomes x=800-20-40=740, y=10, 40 wide and 30 high.
		float w = page.getCropBox().getWidth(), h = page.getCropBox().getHeight();
		return switch (page.getRotation()) {
			case 90 -> new Rectangle(h - r.getY() - r.getHeight(), r.getX(), r.getHeight(), r.getWidth());
			case 180 -> new Rectangle(w - r.getX() - r.getWidth(), h - r.getY() - r.getHeight(), r.getWidth(), r.getHeight());
			case 270 -> new Rectangle(r.getY(), w - r.getX() - r.getWidth(), r.getHeight(), r.getWidth());
			default -> r;
		};
	}

	public static void rotate(File pdf, Map<Integer, Integer> rotations, File target) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			for (Map.Entry<Integer, Integer> e : rotations.entrySet()) {
				// Page indexes are 0-based, and a rotation must be a multiple of 90, negative
				// values included. The first bad entry throws before anything is saved.
				if (e.getKey() < 0 || e.getKey() >= doc.getNumberOfPages() || e.getValue() % 90 != 0)
					throw new IllegalArgumentException("Bad rotation " + e.getValue() + " of page " + e.getKey());
				PDPage page = doc.getPage(e.getKey());
				// The sum is normalized into 0..359: 270 plus 180 gives 450 and becomes 90, and 0
				// plus -90 becomes 270 after adding 360.
				page.setRotation(((page.getRotation() + e.getValue()) % 360 + 360) % 360);
			}
			doc.save(target);
		}
	}

	/** Ranges from..to are 0-based, inclusive; null: all pages. */
	public static void copyPages(List<File> sources, List<int[]> ranges, File target) throws IOException {
		// Sources stay open until the output is saved, since PDFBox imported pages still refer to
		// them. The finally block closes them even when a step fails.
		List<PDDocument> opened = new ArrayList<>();
		try (PDDocument out = new PDDocument()) {
			for (int i = 0; i < sources.size(); i++) {
				PDDocument src = Loader.loadPDF(sources.get(i));
				opened.add(src);
				// With no ranges, each source gives all its pages. With ranges, the list needs one
				// entry per source, at the same index.
				int[] range = ranges != null ? ranges.get(i) : new int[] { 0, src.getNumberOfPages() - 1 };
				if (range[0] < 0 || range[1] >= src.getNumberOfPages() || range[0] > range[1])
					throw new IllegalArgumentException("Bad page range " + (range[0] + 1) + "-" + (range[1] + 1));
				for (int p = range[0]; p <= range[1]; p++)
					out.importPage(src.getPage(p));
			}
			out.save(target);
		} finally {
			for (PDDocument d : opened)
				d.close();
		}
	}
}
