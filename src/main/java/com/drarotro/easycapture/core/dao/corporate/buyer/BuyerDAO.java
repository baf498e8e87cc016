/*
 * Stores buyers in the "buyers" collection of the host's database, using only the generic MongoDAO
 * operations.
 */
package com.drarotro.easycapture.core.dao.corporate.buyer;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class BuyerDAO extends MongoDAO<Buyer> {

	@Inject
	public BuyerDAO(@Assisted HostContext hostContext) {
		// The host context decides which database is used.
		super(hostContext, "buyers", Buyer.class);
	}
}
