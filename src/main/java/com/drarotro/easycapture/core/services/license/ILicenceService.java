package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

/** Licence of a host; its state lives in the AuthenticationContext, the keys granted in the host's database. */
public interface ILicenceService {

	void checkLicences();

	/** On the anniversary of a licence's activation, the document count starts again. */
	void resetLicenceOnBirthDate();

	LicencesInfo getLicencesInfo();

	/** The licence the licence server grants to the key (now in force), or null when refused. */
	LicenceInfo addNewLicence(String activationKey, OBUser user) throws QLMInvalidLicenceException;

	/** False without licence or when the document limit is reached. */
	boolean countBeanInLicence(DocumentBean bean, Template template);
}
