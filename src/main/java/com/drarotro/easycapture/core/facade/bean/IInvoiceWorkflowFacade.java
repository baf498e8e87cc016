package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

/** Edit locks of documents for the sessions of the users, and their validation without the validation screen. */
public interface IInvoiceWorkflowFacade {

	/** True when another user holds the document (a system lock only when forceReinterpret is false). */
	boolean isLocked(String id, OBUser user, boolean forceReinterpret);

	DocumentBean lockForUser(String id, OBUser user, String sessionID, boolean forceReinterpret);

	/** Unlocks when this session holds the lock or force is set; answers the document (still locked when refused). */
	DocumentBean unlockForUser(String id, String sessionID, boolean force, OBUser user);

	/** Validates and sends each complete WORKFLOW_DONE document no other user holds; answers its state and id. */
	List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user);
}
