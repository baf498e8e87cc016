/*
 * Turns a Template into nested maps and lists: the template's identity, one map per extractor and
 * the keywords of the split and delete rules. LinkedHashMap keeps keys in insertion order. Every
 * extractor must be a DocIndexExtractorImpl, or the cast in convert throws ClassCastException.
 */
package com.drarotro.easycapture.core.actors.heavytask.smartengine.converter;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.OBLabelRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.rules.RuleFormat;
import com.drarotro.easycapture.core.business.document.builder.rules.RuleMandatory;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.ZoneIndexCustomization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A template in the extraction engine's format. */
public class SmartEngineTemplateConverter {

	private final Template template;

	public SmartEngineTemplateConverter(Template template, String buyerID, String thirdPartID) {
		this.template = template;
	}

	public Map<String, Object> convert() {
		Map<String, Object> engine = new LinkedHashMap<>();
		engine.put("templateID", template.getIdString());
		engine.put("parentID", template.getParentID());
		engine.put("name", template.getName());
		engine.put("documentType", template.getDocumentType());
		engine.put("fields", template.getExtractors().stream().map(e -> field((DocIndexExtractorImpl) e)).collect(Collectors.toList()));
		engine.put("splitKeywords", keywords(template.getSplitRule()));
		engine.put("deleteKeywords", keywords(template.getDeleteRule()));
		return engine;
	}

	private static Map<String, Object> field(DocIndexExtractorImpl extractor) {
		Map<String, Object> field = new LinkedHashMap<>();
		field.put("name", extractor.getIndexID());
		field.put("label", extractor.getLabel());
		field.put("type", extractor.getOutputType());
		List<Map<String, String>> patterns = new ArrayList<>();
		for (AOBRegex regex : extractor.getRegexes()) {
			Map<String, String> pattern = new LinkedHashMap<>();
			// Only label regexes get an anchor key; value regexes carry just their regex.
			if (regex instanceof OBLabelRegex label) {
				pattern.put("anchor", label.getLabel());
			}
			pattern.put("regex", regex.getRegex());
			patterns.add(pattern);
		}
		field.put("patterns", patterns);
		// A missing detector gives an empty anchor list rather than null.
		field.put("anchors", extractor.getDetector() == null ? List.of() : extractor.getDetector().getKeywords());
		field.put("searchArea", extractor.getLimitPosition());
		ZoneIndexCustomization zone = extractor.getZone();
		if (zone != null) {
			field.put("zone", Map.of("page", zone.getPage(), "x", zone.getX(), "y", zone.getY(), "width", zone.getWidth(), "height", zone.getHeight()));
		}
		field.put("lineDirection", extractor.getArticleDirection());
		// Transcodings with a null source are dropped, and for a repeated source the first target
		// wins. Each target goes through String.valueOf, so a null target becomes "null".
		field.put("transcodings", extractor.getTranscods().stream().filter(t -> t.getSource() != null)
				.collect(Collectors.toMap(TranscodTransport::getSource, t -> String.valueOf(t.getTarget()), (a, b) -> a, LinkedHashMap::new)));
		// The list is copied so that adding the default rule leaves the extractor's own list
		// unchanged.
		List<ARuleIndex> rules = new ArrayList<>(extractor.getRules());
		if (extractor.getDefaultRule() != null) {
			rules.add(extractor.getDefaultRule());
		}
		// required is true when any rule, the default one included, is a RuleMandatory.
		field.put("required", rules.stream().anyMatch(r -> r instanceof RuleMandatory));
		// formats lists the pattern of each RuleFormat in rule order, with the default rule last.
		field.put("formats", rules.stream().filter(RuleFormat.class::isInstance).map(r -> ((RuleFormat) r).getPattern()).collect(Collectors.toList()));
		return field;
	}

	private static List<String> keywords(DetectorRule rule) {
		// A missing or inactive rule gives no keywords. Otherwise the keywords of all its
		// detectors are flattened in order, duplicates kept.
		return rule == null || !rule.isActive() ? List.of() : rule.getDetectors().stream().flatMap(d -> d.getKeywords().stream()).collect(Collectors.toList());
	}
}
