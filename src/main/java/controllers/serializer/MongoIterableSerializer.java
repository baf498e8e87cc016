/*
 * Streams a Mongo query's results into a JSON array, serializing each document with whatever
 * serializer Jackson picks for its type.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;

import java.io.IOException;

/**
 * Writes the results of a Mongo query as a JSON array.
 */
@SuppressWarnings("rawtypes")
public class MongoIterableSerializer extends StdSerializer<MongoIterable> {

	public MongoIterableSerializer(Class<MongoIterable> type) {
		super(type);
	}

	@Override
	public void serialize(MongoIterable value, JsonGenerator generator, SerializerProvider provider) throws IOException {
		generator.writeStartArray();
		// Try-with-resources closes the cursor even if writing an element fails; in that case the
		// array is left unclosed.
		try (MongoCursor<?> cursor = value.iterator()) {
			while (cursor.hasNext()) {
				provider.defaultSerializeValue(cursor.next(), generator);
			}
		}
		generator.writeEndArray();
	}
}
