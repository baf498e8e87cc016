/*
 * Writes a BSON ObjectId as a single JSON string, its 24-character hexadecimal form.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.bson.types.ObjectId;

/**
 * Writes an ObjectId as its hex string.
 */
public class ObjectIDSerializer extends StdSerializer<ObjectId> {

	public ObjectIDSerializer(Class<ObjectId> type) {
		super(type);
	}

	@Override
	public void serialize(ObjectId value, JsonGenerator generator, SerializerProvider provider) throws IOException {
		// The hex string parses back into an equal ObjectId with new ObjectId(String).
		generator.writeString(value.toHexString());
	}
}
