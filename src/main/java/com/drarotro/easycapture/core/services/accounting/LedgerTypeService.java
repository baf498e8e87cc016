/*
 * Stores ledger types in the host's ledgerTypes collection and writes an audit entry after each
 * save and each delete the DAO confirms. A save counts as an add when the type has no id on entry
 * and as an edit otherwise. A delete loads the type first so its name can go into the audit entry.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.AuditLog;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class LedgerTypeService implements ILedgerTypeService {

	private final HostContext hostContext;
	private final MongoDAO<LedgerType> ledgerTypeDAO;
	private final AuditLog auditLog;

	@Inject
	public LedgerTypeService(@Assisted HostContext hostContext, AuditLog auditLog) {
		this.hostContext = hostContext;
		this.ledgerTypeDAO = new MongoDAO<>(hostContext, "ledgerTypes", LedgerType.class) {};
		this.auditLog = auditLog;
	}

	@Override
	public Iterable<LedgerType> getAll() {
		return ledgerTypeDAO.getAll();
	}

	@Override
	public void save(LedgerType ledgerType, OBUser user) {
		// Read before save, because the check concerns the id the caller passed in.
		boolean added = ledgerType.getId() == null;
		ledgerTypeDAO.save(ledgerType);
		log(added ? "add" : "edit", ledgerType, added ? Log.ACTION.ADD : Log.ACTION.UPDATE, user);
	}

	@Override
	public void delete(String id, OBUser user) {
		LedgerType ledgerType = ledgerTypeDAO.getById(id);
		// Nothing is logged for an unknown id or when the DAO's delete returns false.
		if (ledgerType != null && ledgerTypeDAO.delete(id)) {
			log("delete", ledgerType, Log.ACTION.DELETE, user);
		}
	}

	private void log(String what, LedgerType type, Log.ACTION action, OBUser user) {
		// The message key is log.message.ledgerType followed by add, edit or delete, filed under
		// the ACCOUNTS topic with the type's name and id string.
		auditLog.log(hostContext, "log.message.ledgerType." + what, type.getName(), action, Log.TOPIC.ACCOUNTS, type.getIdString(), user);
	}
}
