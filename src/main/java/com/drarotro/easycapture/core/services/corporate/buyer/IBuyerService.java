package com.drarotro.easycapture.core.services.corporate.buyer;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

import java.net.UnknownHostException;
import java.util.List;

public interface IBuyerService {

	Buyer getBuyerByID(String id);

	Iterable<Buyer> getAllBuyers(OBUser user);

	Iterable<Buyer> getAllBuyers();

	Iterable<Buyer> getAllBuyers(List<String> ids);

	/** Refused when another buyer has the same name or code. */
	String addEditBuyer(Buyer buyer, OBUser user, String sessionID) throws OBSimilarObjectException;

	void editBuyer(Buyer buyer);

	/** Also deletes its third parties, analytical breakdown and OCR settings. */
	void removeBuyer(Buyer buyer) throws UnknownHostException, DaoDatabaseException;

	boolean addFinancialPeriod(String buyerID, FinancialPeriod period);

	/** Each generic template, or the buyer's version of it. */
	List<Template> getTemplates(Buyer buyer, boolean withIndexInfos);

	Template getTemplate(Buyer buyer, String parentID);

	boolean checkIfBuyerTemplateIsShared(String templateID);
}
