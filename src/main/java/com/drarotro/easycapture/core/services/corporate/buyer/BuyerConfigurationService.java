/*
 * Stores per-buyer OCR settings as one document per buyer in buyerConfigurationsOCR, converting
 * HostConfigurationOCR to and from BSON through Play's JSON mapper. A read falls back to the
 * host's configuration when the buyer has no document, and BuyerService clears a removed buyer's
 * settings through collection.
 */
package com.drarotro.easycapture.core.services.corporate.buyer;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ocr.HostConfigurationOCR;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import org.bson.Document;

import play.libs.Json;

/** The buyers' own OCR settings. */
public class BuyerConfigurationService implements IBuyerConfigurationService {

	private final HostContext hostContext;

	@Inject
	public BuyerConfigurationService(@Assisted HostContext hostContext) {
		this.hostContext = hostContext;
	}

	/**
	 * Static and package-visible, so BuyerService can delete a buyer's settings without an
	 * instance.
	 */
	static MongoCollection<Document> collection(HostContext hostContext) {
		return hostContext.getDatabase().getCollection("buyerConfigurationsOCR");
	}

	@Override
	public HostConfigurationOCR getBuyerConfigurationOCR(String buyerID) {
		// Takes the first match; save upserts on buyerID, so normally at most one exists.
		Document found = collection(hostContext).find(Filters.eq("buyerID", buyerID)).first();
		if (found == null) {
			return hostContext.getHostConfiguration().getConfigurationOCR();
		}
		return Json.fromJson(Json.parse(found.get("configuration", Document.class).toJson()), HostConfigurationOCR.class);
	}

	@Override
	public void saveBuyerConfigurationOCR(String buyerID, HostConfigurationOCR configuration) {
		Document document = new Document("buyerID", buyerID).append("configuration", Document.parse(Json.stringify(Json.toJson(configuration))));
		// Replaces the whole document, or inserts one when absent, so saving twice still leaves a
		// single document.
		collection(hostContext).replaceOne(Filters.eq("buyerID", buyerID), document, new ReplaceOptions().upsert(true));
	}

	@Override
	public void resetConfigurationOCR(String buyerID) {
		// deleteMany also clears any duplicates; after a reset, reads return the host
		// configuration.
		collection(hostContext).deleteMany(Filters.eq("buyerID", buyerID));
	}
}
