/*
 * Builds one Jackson mapper with case-insensitive property matching, Scala type support, custom
 * serializers for Value, PlayInvoiceDoc, ObjectId and MongoIterable, and a custom deserializer for
 * IndexUpdateMessage. It then installs that mapper as Play's shared JSON mapper. All the work
 * happens in the constructor, so the setup takes effect only once an instance is created, and each
 * new instance replaces the mapper installed before it.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.scala.DefaultScalaModule;
import com.mongodb.client.MongoIterable;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.model.docData.Value;

import models.invoice.PlayInvoiceDoc;

import org.bson.types.ObjectId;

import play.libs.Json;

public class CustomJsonMapper {

	/**
	 * Constructeur qui enregistre les serialiseurs et deserialiseurs jackson dans le mapper de Play
	 */
	protected CustomJsonMapper() {
		// JSON property names match fields regardless of case, so "IndexUpdateId" and
		// "indexUpdateId" bind to the same bean property.
		ObjectMapper mapper = JsonMapper.builder().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
				.build();
		mapper.registerModule(new DefaultScalaModule());

		SimpleModule moduleValue = new SimpleModule("ValueEsaycaptureWebServiceSerializer",
				Version.unknownVersion());
		moduleValue.addSerializer(new ValueJacksonSerializer(Value.class));
		mapper.registerModule(moduleValue);

		// serializer PlayInvoiceDoc
		SimpleModule modulePlayInvoiceDoc = new SimpleModule("modulePlayInvoiceDocEsaycaptureWebServiceSerializer",
				Version.unknownVersion());
		modulePlayInvoiceDoc.addSerializer(new PlayInvoiceDocJacksonSerializer(PlayInvoiceDoc.class));
		mapper.registerModule(modulePlayInvoiceDoc);
		
		// serializer ObjectId
		SimpleModule moduleObjectIDSerializer = new SimpleModule("moduleObjectIDEasycaptureWebServiceSerializer",
				Version.unknownVersion());
		
		ObjectIDSerializer objSer = new ObjectIDSerializer(ObjectId.class);
		moduleObjectIDSerializer.addSerializer(objSer);
		// The modifier is handed the same serializer instance that is registered for ObjectId, so
		// both paths use one object.
		moduleObjectIDSerializer.setSerializerModifier(new ObjectIDSerializerModifier(objSer));
		
		mapper.registerModule(moduleObjectIDSerializer);

		SimpleModule moduleAggregateIterableSerializer = new SimpleModule(
				"moduleAggregateIterableEsaycaptureWebServiceSerializer", Version.unknownVersion());
		// The serializer is registered against the MongoIterable interface, so Jackson picks it
		// for implementing types too, such as query or aggregation results.
		moduleAggregateIterableSerializer.addSerializer(new MongoIterableSerializer(MongoIterable.class));

		mapper.registerModule(moduleAggregateIterableSerializer);
		
		// deserializer IndexUpdateMessage
		SimpleModule moduleIndexUpdateMessageDeserializer = new SimpleModule("moduleIndexUpdateMessageDeserializer",
				Version.unknownVersion());
		moduleIndexUpdateMessageDeserializer.addDeserializer(IndexUpdateMessage.class, new UpdateIndexMessageDeserializer(IndexUpdateMessage.class));
		mapper.registerModule(moduleIndexUpdateMessageDeserializer);

		// This replaces Play's global mapper, so Json.toJson and Json.fromJson across the
		// application go through every module registered above.
		Json.setObjectMapper(mapper);
	}
}
