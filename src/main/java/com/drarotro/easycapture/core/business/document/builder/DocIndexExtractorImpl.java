/*
 * Holds the configuration of one template index as bound by Jackson, and extracts its value from
 * page texts. extract picks the text to search by limitPosition, tries each regex in order and
 * maps the first match through the transcodings. The list setters replace null with an empty list,
 * so regexes, rules, transcods and scripts are never null. Other fields keep their defaults unless
 * set, and unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.script.OBScriptConsistency;
import com.drarotro.easycapture.core.business.document.builder.script.OBScriptExternalData;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.DYNAMIC_LINK_TYPE;
import com.drarotro.easycapture.core.business.document.builder.type.DisplayState;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.template.ZoneIndexCustomization;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocIndexExtractorImpl implements DocIndexExtractor {

	/**
	 * Which part of the text extract searches: all of it, the first or last page, or the first or
	 * second half of the joined pages.
	 */
	public enum LIMIT_POSITION {
		NONE, FIRST_PAGE, LAST_PAGE, TOP_HALF, BOTTOM_HALF
	}

	private String indexID;
	private String label;
	private DocIndexType outputType = DocIndexType.STRING;
	private List<AOBRegex> regexes = new ArrayList<>();
	private List<ARuleIndex> rules = new ArrayList<>();
	/**
	 * Kept apart from rules; the converter treats it as one more rule, after the others.
	 */
	private ARuleIndex defaultRule;
	private List<TranscodTransport> transcods = new ArrayList<>();
	private Meaning transcodDynamicMeaning;
	private DYNAMIC_LINK_TYPE transcodDynamicType = DYNAMIC_LINK_TYPE.NONE;
	private Detector detector;
	private LIMIT_POSITION limitPosition = LIMIT_POSITION.NONE;
	private ArticleDirection articleDirection = ArticleDirection.TOP_TO_BOTTOM;
	private DisplayState displayState = DisplayState.VISIBLE;
	private List<OBScriptedObj> scripts = new ArrayList<>();
	private OBScriptConsistency consistencyScript;
	private OBScriptExternalData externalDataScript;
	private ZoneIndexCustomization zone;

	/** The first regex match in the part limitPosition keeps, transcoded. */
	public String extract(List<String> pages) {
		// Null or empty pages yield no value.
		if (pages == null || pages.isEmpty()) {
			return null;
		}
		// Pages are joined with a newline, so the halves split the joined text, not the pages.
		// Pages of 6 and 3 characters join into 10 characters: TOP_HALF keeps the first 5 and
		// BOTTOM_HALF the last 5.
		String all = String.join("\n", pages);
		String text = switch (limitPosition) {
			case FIRST_PAGE -> pages.get(0);
			case LAST_PAGE -> pages.get(pages.size() - 1);
			// For an odd length the middle character goes to the bottom half: 11 characters split
			// into 5 and 6.
			case TOP_HALF -> all.substring(0, all.length() / 2);
			case BOTTOM_HALF -> all.substring(all.length() / 2);
			default -> all;
		};
		// Regexes are tried in list order, and the first one that finds a value wins.
		for (AOBRegex regex : regexes) {
			String value = regex.find(text);
			if (value != null) {
				// A value equal to a transcoding's source is replaced by that entry's target,
				// first match first; otherwise it is returned as found.
				return transcods.stream().filter(t -> value.equals(t.getSource())).map(TranscodTransport::getTarget).findFirst().orElse(value);
			}
		}
		// Reached when no regex matched or the list is empty.
		return null;
	}

	@Override
	public String getIndexID() { return indexID; }
	public void setIndexID(String indexID) { this.indexID = indexID; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public DocIndexType getOutputType() { return outputType; }
	public void setOutputType(DocIndexType outputType) { this.outputType = outputType; }
	public List<AOBRegex> getRegexes() { return regexes; }
	/**
	 * A null list from JSON becomes an empty one, so extract and the converter can iterate without
	 * checks.
	 */
	public void setRegexes(List<AOBRegex> regexes) { this.regexes = regexes == null ? new ArrayList<>() : regexes; }
	public List<ARuleIndex> getRules() { return rules; }
	public void setRules(List<ARuleIndex> rules) { this.rules = rules == null ? new ArrayList<>() : rules; }
	public ARuleIndex getDefaultRule() { return defaultRule; }
	public void setDefaultRule(ARuleIndex defaultRule) { this.defaultRule = defaultRule; }
	public List<TranscodTransport> getTranscods() { return transcods; }
	public void setTranscods(List<TranscodTransport> transcods) { this.transcods = transcods == null ? new ArrayList<>() : transcods; }
	public Meaning getTranscodDynamicMeaning() { return transcodDynamicMeaning; }
	public void setTranscodDynamicMeaning(Meaning transcodDynamicMeaning) { this.transcodDynamicMeaning = transcodDynamicMeaning; }
	public DYNAMIC_LINK_TYPE getTranscodDynamicType() { return transcodDynamicType; }
	public void setTranscodDynamicType(DYNAMIC_LINK_TYPE transcodDynamicType) { this.transcodDynamicType = transcodDynamicType; }
	public Detector getDetector() { return detector; }
	public void setDetector(Detector detector) { this.detector = detector; }
	public LIMIT_POSITION getLimitPosition() { return limitPosition; }
	/**
	 * A null limit falls back to NONE, which extract treats as the whole joined text.
	 */
	public void setLimitPosition(LIMIT_POSITION limitPosition) { this.limitPosition = limitPosition == null ? LIMIT_POSITION.NONE : limitPosition; }
	public ArticleDirection getArticleDirection() { return articleDirection; }
	public void setArticleDirection(ArticleDirection articleDirection) { this.articleDirection = articleDirection; }
	public DisplayState getDisplayState() { return displayState; }
	public void setDisplayState(DisplayState displayState) { this.displayState = displayState; }
	public List<OBScriptedObj> getScripts() { return scripts; }
	public void setScripts(List<OBScriptedObj> scripts) { this.scripts = scripts == null ? new ArrayList<>() : scripts; }
	public OBScriptConsistency getConsistencyScript() { return consistencyScript; }
	public void setConsistencyScript(OBScriptConsistency consistencyScript) { this.consistencyScript = consistencyScript; }
	public OBScriptExternalData getExternalDataScript() { return externalDataScript; }
	public void setExternalDataScript(OBScriptExternalData externalDataScript) { this.externalDataScript = externalDataScript; }
	public ZoneIndexCustomization getZone() { return zone; }
	public void setZone(ZoneIndexCustomization zone) { this.zone = zone; }
}
