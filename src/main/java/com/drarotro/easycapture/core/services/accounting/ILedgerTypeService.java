/*
 * Lists, saves and deletes ledger types; saving and deleting also take the acting user.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface ILedgerTypeService {

	Iterable<LedgerType> getAll();

	void save(LedgerType ledgerType, OBUser user);

	void delete(String id, OBUser user);
}
