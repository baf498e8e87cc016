package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.google.inject.assistedinject.Assisted;

import java.util.Objects;

import javax.inject.Inject;

/** The single settings document of a host. */
public class AppInformationDAO extends MongoDAO<AppInformation> {

	@Inject
	public AppInformationDAO(@Assisted HostContext hostContext) {
		super(hostContext, "appInformation", AppInformation.class);
	}

	/** The stored settings, or the defaults (switches off). */
	public AppInformation getAppInformation() {
		return Objects.requireNonNullElseGet(getAll().first(), AppInformation::new);
	}

	/** Replaces the stored settings whatever the id sent. */
	@Override
	public AppInformation save(AppInformation appInformation) {
		AppInformation stored = getAll().first();
		appInformation.setId(stored == null ? null : stored.getId());
		return super.save(appInformation);
	}
}
