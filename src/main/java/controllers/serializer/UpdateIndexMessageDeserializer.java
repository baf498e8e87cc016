/*
 * Turns a JSON object carrying an update key, an index id and a payload into an
 * IndexUpdateMessage, choosing the payload's Java type from the key. deserialize reads the whole
 * object as a tree, converts indexUpdateMessageKey to the enum and takes indexUpdateId as text. It
 * then reads value as the type tied to that key, and falls back to plain Java maps and lists for
 * keys it does not list. CustomJsonMapper registers it for IndexUpdateMessage, so Play's Json
 * mapper calls it.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.DYNAMIC_LINK_TYPE;
import com.drarotro.easycapture.core.business.document.builder.type.DisplayState;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageKey;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;
import com.drarotro.easycapture.core.template.CustomType;
import com.drarotro.easycapture.core.template.Template;

import java.io.IOException;

public class UpdateIndexMessageDeserializer extends StdDeserializer<IndexUpdateMessage>{

	public UpdateIndexMessageDeserializer(Class<IndexUpdateMessage> vc) {
		super(vc);
	}

	@Override
	public IndexUpdateMessage deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		// When no parser is given, nothing is read and the method returns null.
		if (p != null) {
			// The key and every payload are read with a fresh default mapper, so the
			// case-insensitive matching and custom modules set up in CustomJsonMapper do not apply
			// to these nested reads.
			ObjectMapper mapper = new ObjectMapper();
			// Reading the whole object as a tree first lets the fields be picked in any order,
			// which the type choice needs because the key may appear after value in the JSON.
			JsonNode node = p.readValueAsTree();

			IndexUpdateMessageKey messageKey = mapper.reader().forType(IndexUpdateMessageKey.class)
					.readValue(node.get("indexUpdateMessageKey"));

			// A missing indexUpdateId makes get return null, and calling asText on it throws
			// NullPointerException; a numeric id such as 42 becomes the text "42".
			String indexID = node.get("indexUpdateId").asText();
			// If the key reads as null, this switch throws NullPointerException before any branch
			// is chosen.
			switch (messageKey) {
			// Keys that share a payload type fall through to one branch; for example, both
			// ADD_REGEX and REMOVE_REGEX carry an AOBRegex.
			case REMOVE_REGEX:
			case ADD_REGEX:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(AOBRegex.class).readValue(node.get("value")));
			case ADD_INDEX:
			case OVERRIDE_ALL:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(DocIndexExtractor.class).readValue(node.get("value")));
			case CHANGE_DEFAULT_RULE:
			case REMOVE_RULE:
			case ADD_RULE:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(ARuleIndex.class).readValue(node.get("value")));
			case REMOVE_TRANSCOD:
			case ADD_TRANSCOD:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(TranscodTransport.class).readValue(node.get("value")));
			case EDIT_DETECTOR:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(Detector.class).readValue(node.get("value")));
			case TEMPLATE_DELETE_RULE_CHANGE:
			case TEMPLATE_SPLIT_RULE_CHANGE:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(DetectorRule.class).readValue(node.get("value")));
			case CHANGE_LIMIT_POSITION:
				return new IndexUpdateMessage(messageKey, indexID, mapper.reader()
						.forType(DocIndexExtractorImpl.LIMIT_POSITION.class).readValue(node.get("value")));
			case CHANGE_OUTPUT_TYPE:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(DocIndexType.class).readValue(node.get("value")));
			case CHANGE_ARTICLE_DIRECTION:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(ArticleDirection.class).readValue(node.get("value")));
			case CHANGE_TRANSCOD_DYNAMIC_MEANING:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(Meaning.class).readValue(node.get("value")));
			case CHANGE_TRANSCOD_DYNAMIC_TYPE:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(DYNAMIC_LINK_TYPE.class).readValue(node.get("value")));
			case CHANGE_DISPLAY_TYPE:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(DisplayState.class).readValue(node.get("value")));
			case TEMPLATE_KEYWORD_CHANGE:
				// This key expects value to be a JSON array, which is read into an
				// ITemplateKeyword array rather than a single object.
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(ITemplateKeyword[].class).readValue(node.get("value")));
			case TEMPLATE_CUSTOMTYPE:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(CustomType.class).readValue(node.get("value")));
			case TEMPLATE_OVERRIDE_ALL:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(Template.class).readValue(node.get("value")));
			case CHANGE_JS_ENGINE:
			case CONSISTENCY_DATA_CHANGE_JS_ENGINE:
			case CONSISTENCY_CHANGE_JS_ENGINE:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(OBJSEngine.class).readValue(node.get("value")));
			// Any other key has its value read as Object, which Jackson turns into maps, lists,
			// strings, numbers, booleans or null, so no payload shape is checked.
			default:
				return new IndexUpdateMessage(messageKey, indexID,
						mapper.reader().forType(Object.class).readValue(node.get("value")));
			}
		}
		return null;
	}
	
}
