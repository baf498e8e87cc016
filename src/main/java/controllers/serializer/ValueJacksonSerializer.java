/*
 * Writes a Value as its bare content, without a wrapping object.
 */
package controllers.serializer;

import com.drarotro.easycapture.core.model.docData.Value;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/** Writes a Value as its raw content. */
public class ValueJacksonSerializer extends StdSerializer<Value> {

	public ValueJacksonSerializer(Class<Value> t) {
		super(t);
	}

	@Override
	public void serialize(Value value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// The content's runtime type picks its serializer, so a Value holding a string becomes a
		// JSON string and one holding a list becomes a JSON array.
		provider.defaultSerializeValue(value.value(), gen);
	}
}
