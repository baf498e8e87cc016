/*
 * Generic base for per-host collections. A model becomes a BSON document by being written to JSON
 * with Play's Jackson mapper and parsed. It is read back through relaxed JSON. The model's id
 * string and Mongo's _id ObjectId are swapped on each write and read. save upserts by _id after
 * giving a new object a fresh ObjectId. Queries return lazy iterables that convert each document
 * as it is read.
 */
package com.drarotro.easycapture.core.dao.mongoDAO;

import com.drarotro.easycapture.context.HostContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

import play.libs.Json;

/**
 * Generic DAO: stores models as documents of one collection of the host's database, mapped with Play's Jackson mapper.
 *
 * @param <T> stored model
 */
public abstract class MongoDAO<T extends OBRecordableObject> {

	/**
	 * Relaxed mode writes numbers as plain JSON numbers rather than the typed wrappers of
	 * canonical mode, so the mapper reads them as ordinary values.
	 */
	private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	/**
	 * The Play mapper seen last. When Json.mapper() returns a different instance, readMapper is
	 * rebuilt from it.
	 */
	private static ObjectMapper sourceMapper;

	private static ObjectMapper readMapper;

	protected final HostContext hostContext;

	private final String collectionName;

	protected final Class<T> type;

	protected MongoDAO(HostContext hostContext, String collectionName, Class<T> type) {
		this.hostContext = hostContext;
		this.collectionName = collectionName;
		this.type = type;
	}

	/**
	 * Play's mapper, tolerant of stored properties that the model does not read back.
	 */
	protected static synchronized ObjectMapper mapper() {
		// synchronized so that no thread can see sourceMapper updated while readMapper still
		// belongs to the old mapper.
		if (sourceMapper != Json.mapper()) {
			sourceMapper = Json.mapper();
			// Works on a copy so Play's shared mapper keeps its own settings, while reads here
			// ignore properties the model does not declare.
			readMapper = sourceMapper.copy().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		return readMapper;
	}

	public MongoCollection<Document> collection() {
		// Looked up on every call, so it follows whatever database the context returns at that
		// moment.
		return hostContext.getDatabase().getCollection(collectionName);
	}

	public Document toDocument(T object) {
		try {
			Document document = Document.parse(mapper().writeValueAsString(object));
			// The model's id property is not stored. With a null id, no _id is written either.
			document.remove("id");
			if (object.getId() != null) {
				// Stored exactly as getId returns it, which is the same value save uses in its _id
				// filter, so the replace finds the document it wrote.
				document.put("_id", object.getId());
			}
			return document;
		} catch (Exception e) {
			throw new IllegalStateException("Can not write " + type.getSimpleName(), e);
		}
	}

	public T fromDocument(Document document) {
		try {
			// Works on a copy so the driver's document stays unchanged.
			Document copy = new Document(document);
			Object id = copy.remove("_id");
			// Only an ObjectId key becomes the hex id string. Any other _id is dropped, and the
			// model's id stays unset.
			if (id instanceof ObjectId) {
				copy.put("id", ((ObjectId) id).toHexString());
			}
			return mapper().readValue(copy.toJson(RELAXED), type);
		} catch (Exception e) {
			throw new IllegalStateException("Can not read " + type.getSimpleName(), e);
		}
	}

	public MongoIterable<T> getAll() {
		return find(new Document());
	}

	public T getById(String id) {
		// A null or malformed id returns null instead of making new ObjectId throw.
		return id != null && ObjectId.isValid(id) ? getById(new ObjectId(id)) : null;
	}

	public T getById(ObjectId id) {
		return id == null ? null : findOne(Filters.eq("_id", id));
	}

	public MongoIterable<T> find(Bson filter) {
		return collection().find(filter).map(this::fromDocument);
	}

	public MongoIterable<T> find(Bson filter, Bson sort, int skip, int limit) {
		// A negative skip counts as 0. A null sort keeps the server's order, and a limit of 0 or
		// less returns every match.
		FindIterable<Document> found = collection().find(filter).skip(Math.max(skip, 0));
		if (sort != null) {
			found = found.sort(sort);
		}
		if (limit > 0) {
			found = found.limit(limit);
		}
		return found.map(this::fromDocument);
	}

	public T findOne(Bson filter) {
		// Gives the first match in the server's order, or null when nothing matches.
		return find(filter).first();
	}

	public long count(Bson filter) {
		return collection().countDocuments(filter);
	}

	public T save(T object) {
		// A new ObjectId here makes the upsert below insert. An existing id replaces that whole
		// document, dropping any field the model no longer writes.
		if (object.getId() == null) {
			object.setId(new ObjectId());
		}
		collection().replaceOne(Filters.eq("_id", object.getId()), toDocument(object), new ReplaceOptions().upsert(true));
		return object;
	}

	public boolean delete(String id) {
		// Gives false for null, malformed or unknown ids. The first two never reach the database.
		return id != null && ObjectId.isValid(id)
				&& collection().deleteOne(Filters.eq("_id", new ObjectId(id))).getDeletedCount() > 0;
	}

	public long deleteMany(Bson filter) {
		return collection().deleteMany(filter).getDeletedCount();
	}
}
