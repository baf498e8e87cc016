/*
 * Static helpers over a document's flat indexes. all turns the indexes into a map from index ID to
 * text, picking one unit from multi-valued indexes. get and format read that map, format filling
 * {{VARIABLE}} placeholders from it. script runs JavaScript with given globals, while amount and
 * date parse index text and return null instead of throwing when they cannot read it.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;

/** Index values as texts, amounts and dates; {{VARIABLE}} formats and scripts. */
public final class IndexValues {

	/**
	 * Tried in order by parseDateStrictly, and the whole text must match one pattern without
	 * lenient rollover, so a day 32 is rejected rather than carried into the next month.
	 */
	private static final String[] DATE_FORMATS = { "dd/MM/yyyy", "yyyy-MM-dd", "dd-MM-yyyy", "dd.MM.yyyy", "yyyyMMdd" };

	/**
	 * Captures the name between double braces and ignores spaces around it: "{{ NUM }}" gives NUM.
	 * A name with a space or brace inside, such as "{{A B}}", does not match and stays in the text
	 * as written.
	 */
	public static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*}}");

	/** For a multiple index, the value of the unit (1-based); the first index of an id wins. */
	public static String get(FlatDocumentIndexes indexes, String indexID, int unit) { return indexID == null ? null : all(indexes, unit).get(indexID); }

	/**
	 * Null indexes give an empty map, and null entries or entries without an ID are skipped. Since
	 * HashMap's putIfAbsent also fills a key mapped to null, the first non-null text wins per ID:
	 * null then "x" then "y" leaves "x".
	 */
	public static Map<String, String> all(FlatDocumentIndexes indexes, int unit) {
		Map<String, String> values = new HashMap<>();
		if (indexes != null && indexes.getIndexes() != null) {
			indexes.getIndexes().stream().filter(i -> i != null && i.getIndexID() != null).forEach(i -> values.putIfAbsent(i.getIndexID(), text(i.value(), unit)));
		}
		return values;
	}

	private static String text(Object value, int unit) {
		if (value instanceof List<?> values) {
			// unit is 1-based and anything below 1 reads as 1: on [a, b, c], unit 2 gives b, unit
			// 0 gives a and unit 4 gives null.
			int i = Math.max(unit, 1) - 1;
			return i < values.size() ? Objects.toString(values.get(i), null) : null;
		}
		// A non-list value ignores the unit, and null stays null rather than becoming the text
		// "null".
		return Objects.toString(value, null);
	}

	/** An unknown {{KEY}} gives an empty text. */
	public static String format(String format, Map<String, String> values) {
		// quoteReplacement keeps $ and backslashes in values literal. A missing key or null value
		// becomes empty text: with {NUM=12}, "Inv {{NUM}}/{{X}}" gives "Inv 12/".
		return format == null ? null : VARIABLE.matcher(format).replaceAll(r -> Matcher.quoteReplacement(Objects.toString(values.get(r.group(1)), "")));
	}

	/** The bindings become global variables. */
	public static Object script(String script, Map<String, Object> bindings) throws ScriptException {
		// A new engine is made per call, so globals put for one script are not seen by the next.
		// The lookup returns null when no engine named nashorn is registered in the JVM.
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
		if (engine == null) {
			throw new ScriptException("No JavaScript engine on this server");
		}
		// Each map entry is put into the engine under its key before the script runs.
		bindings.forEach(engine::put);
		return engine.eval(script);
	}

	/** An amount written "1 234,56", "1234.56" or "1.234,56"; null when it is not one. */
	public static Double amount(String text) {
		if (text == null) {
			return null;
		}
		// Removes spaces, no-break and narrow no-break spaces, and the euro, dollar and pound
		// signs before the separators are located.
		String s = text.replaceAll("[\\s\\u00a0\\u202f€$£]", "");
		int comma = s.lastIndexOf(',');
		int dot = s.lastIndexOf('.');
		// Whichever of comma and dot comes last is the decimal mark. In "1.234,56" the comma is
		// last, so dots go and the comma becomes a dot, giving 1234.56. In "1,234.56" the commas
		// are dropped, giving 1234.56, and "1,5" gives 1.5. With neither mark both positions are
		// -1, so the else branch runs.
		if (comma > dot) {
			s = s.replace(".", "").replace(',', '.');
		} else {
			s = s.replace(",", "");
		}
		// NaN as the default marks text NumberUtils could not parse, and it is returned as null.
		double value = NumberUtils.toDouble(s, Double.NaN);
		return Double.isNaN(value) ? null : value;
	}

	public static Date date(String text) {
		try {
			// Null text, or text matching none of the formats, gives null.
			return text == null ? null : DateUtils.parseDateStrictly(text.trim(), DATE_FORMATS);
		} catch (ParseException e) {
			return null;
		}
	}
}
