/*
 * Writes the validation-screen document as one JSON object with a fixed set and order of keys,
 * each value serialized by Jackson's defaults for its type.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import models.invoice.PlayInvoiceDoc;

/** Writes the document opened in the validation screen; the send status as "isSendSuccess". */
public class PlayInvoiceDocJacksonSerializer extends StdSerializer<PlayInvoiceDoc> {

	public PlayInvoiceDocJacksonSerializer(Class<PlayInvoiceDoc> t) {
		super(t);
	}

	@Override
	public void serialize(PlayInvoiceDoc doc, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject();
		// defaultSerializeField writes a null value as JSON null, so every key is present whatever
		// the document holds.
		provider.defaultSerializeField("bean", doc.getBean(), gen);
		provider.defaultSerializeField("thirdPart", doc.getThirdPart(), gen);
		provider.defaultSerializeField("buyer", doc.getBuyer(), gen);
		provider.defaultSerializeField("template", doc.getTemplate(), gen);
		provider.defaultSerializeField("flatDocumentIndexes", doc.getFlatDocumentIndexes(), gen);
		provider.defaultSerializeField("documentSize", doc.getDocumentSize(), gen);
		provider.defaultSerializeField("documentPagesRectangles", doc.getDocumentPagesRectangles(), gen);
		// Named explicitly because Jackson's bean naming would derive sendSuccess from the
		// isSendSuccess getter; this keeps the is prefix in the key.
		gen.writeBooleanField("isSendSuccess", doc.isSendSuccess());
		provider.defaultSerializeField("idDMS", doc.getIdDMS(), gen);
		provider.defaultSerializeField("accountEntries", doc.getAccountEntries(), gen);
		gen.writeEndObject();
	}
}
