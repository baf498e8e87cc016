/*
 * Keeps the licences of one host. Activation keys sent to the licence server are stored in the
 * host database, and what the server grants is held as a LicencesInfo in the host's authentication
 * context. addNewLicence stores a key and holds its licence; checkLicences later resends every
 * stored key and drops the refused ones; the other methods read or update the held LicencesInfo.
 * Until a licence is held, getLicencesInfo may return null, and every method here treats null as
 * holding no licence.
 */
package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.easycapture.context.AuthenticationContext;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.time.Instant;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.bson.Document;

public class LicenceService implements ILicenceService {

	private final HostContext hostContext;
	private final AuthenticationContext authenticationContext;
	private final ILicenceServerClient licenceServerClient;
	private final OBLogger logger;

	@Inject
	public LicenceService(@Assisted HostContext hostContext, ILicenceServerClient licenceServerClient) {
		this.hostContext = hostContext;
		// The authentication context is read once here; hold synchronises on this same instance.
		this.authenticationContext = hostContext.getAuthenticationContext();
		this.licenceServerClient = licenceServerClient;
		this.logger = new OBLogger(LicenceService.class, hostContext);
	}

	/** Sends each key the licence server granted to this host again: what it grants is held, a refused key is dropped. */
	@Override
	public void checkLicences() {
		// The keys are first copied into a list, so deleting a refused key inside the loop does
		// not disturb the cursor being read.
		for (String key : keys().find().map(k -> k.getString("_id")).into(new ArrayList<>())) {
			LicenceInfo licence = licenceServerClient.activate(key, hostContext.getUidcomputer());
			// A key counts only if the server answered and the licence is valid now; otherwise the
			// key leaves both the collection and the held licences.
			if (licence != null && licence.isValid(System.currentTimeMillis()))
				hold(licence);
			else {
				logger.warn("Licence server refused the kept key {}", key);
				keys().deleteOne(Filters.eq("_id", key));
				if (getLicencesInfo() != null)
					getLicencesInfo().removeLicence(key);
			}
		}
		// After the per-key pass, removeExpired drops licences past their time; a false result is
		// taken to mean no valid licence remains.
		LicencesInfo licencesInfo = getLicencesInfo();
		if (licencesInfo != null && !licencesInfo.removeExpired(System.currentTimeMillis()))
			logger.warn("No valid licence left");
	}

	@Override
	public void resetLicenceOnBirthDate() {
		LicencesInfo licencesInfo = getLicencesInfo();
		MonthDay today = MonthDay.now();
		// Only the month and day of each activation date, in the server zone, are compared with
		// today, so the reset comes back on the same day every year. One matching licence is
		// enough. An activation on 29 February matches only in leap years.
		if (licencesInfo != null && licencesInfo.getLicences().stream()
				.anyMatch(l -> MonthDay.from(Instant.ofEpochMilli(l.getActivationDate()).atZone(ZoneId.systemDefault())).equals(today))) {
			licencesInfo.resetDocumentCount();
			logger.info("Licence birthday: document count reset");
		}
	}

	@Override
	public LicencesInfo getLicencesInfo() {
		return authenticationContext.getLicencesInfo();
	}

	@Override
	public LicenceInfo addNewLicence(String activationKey, OBUser user) throws QLMInvalidLicenceException {
		// Nothing is stored until the server grants the key: a refusal returns null and an already
		// expired grant throws, both leaving the collection and the held licences untouched.
		LicenceInfo licence = licenceServerClient.activate(activationKey, hostContext.getUidcomputer());
		if (licence == null) {
			logger.warn("Licence server refused the key sent by {}", user == null ? null : user.getLogin());
			return null;
		}
		if (!licence.isValid(System.currentTimeMillis()))
			throw new QLMInvalidLicenceException("The licence granted has already expired");
		// Upsert with the key as _id, so adding the same key twice keeps a single document.
		keys().replaceOne(Filters.eq("_id", activationKey), new Document("_id", activationKey), new ReplaceOptions().upsert(true));
		hold(licence);
		return licence;
	}

	/** The activation keys granted to this host, kept in its database. */
	private MongoCollection<Document> keys() {
		return hostContext.getDatabase().getCollection("licenceKeys");
	}

	private void hold(LicenceInfo licence) {
		// Locks the shared authentication context so two concurrent grants can not both see null
		// and each install their own LicencesInfo, which would lose one of them.
		synchronized (authenticationContext) {
			LicencesInfo licencesInfo = getLicencesInfo();
			if (licencesInfo == null)
				authenticationContext.setLicencesInfo(new LicencesInfo(List.of(licence)));
			else {
				// Removing by activation key first makes a re-granted key replace its older
				// licence instead of appearing twice.
				licencesInfo.removeLicence(licence.getActivationKey());
				licencesInfo.addLicence(licence);
			}
		}
	}

	@Override
	public boolean countBeanInLicence(DocumentBean bean, Template template) {
		LicencesInfo licencesInfo = getLicencesInfo();
		// With no held licences the answer is false. The template argument plays no part in the
		// decision.
		return licencesInfo != null && licencesInfo.countDocument(bean.getIdString());
	}
}
