package controllers.serializer;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import org.bson.types.ObjectId;

/**
 * Writes ObjectId with the given serializer where Jackson would otherwise build a bean serializer for it.
 */
public class ObjectIDSerializerModifier extends BeanSerializerModifier {

	private final ObjectIDSerializer serializer;

	public ObjectIDSerializerModifier(ObjectIDSerializer serializer) {
		this.serializer = serializer;
	}

	@Override
	public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription description,
			JsonSerializer<?> found) {
		return ObjectId.class.isAssignableFrom(description.getBeanClass()) ? serializer : found;
	}
}
