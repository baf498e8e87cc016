/*
 * Manages a host's buyers through a BuyerDAO created once in the constructor. Add and edit are
 * validated, and unique name and code are checked by counting in the DAO before saving; an audit
 * log entry follows. Removal deletes the buyer's third parties, analytical breakdown and OCR
 * settings before the buyer itself. Templates are resolved per buyer through the associated
 * template service.
 */
package com.drarotro.easycapture.core.services.corporate.buyer;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.buyer.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAO;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.corporate.AuditLog;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.MongoException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;

public class BuyerService implements IBuyerService {

	private final HostContext hostContext;
	private final BuyerDAO buyerDAO;
	private final AuditLog auditLog;
	private final IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory;
	private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;

	@Inject
	public BuyerService(@Assisted HostContext hostContext, BuyerDAOFactory buyerDAOFactory, AuditLog auditLog, IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory,
			IAssociatedTemplateServiceFactory associatedTemplateServiceFactory, ITemplateLoaderFactory templateLoaderFactory) {
		this.hostContext = hostContext;
		this.buyerDAO = buyerDAOFactory.create(hostContext);
		this.auditLog = auditLog;
		this.analyticalBreakDownServiceFactory = analyticalBreakDownServiceFactory;
		this.associatedTemplateServiceFactory = associatedTemplateServiceFactory;
		this.templateLoaderFactory = templateLoaderFactory;
	}

	@Override
	public Buyer getBuyerByID(String id) {
		return buyerDAO.getById(id);
	}

	@Override
	public Iterable<Buyer> getAllBuyers(OBUser user) {
		// Fetches every buyer, then keeps those the user may access; a null user gets an empty
		// list.
		return Streams.stream(getAllBuyers()).filter(b -> user != null && user.canAccessBuyer(b.getIdString())).toList();
	}

	@Override
	public Iterable<Buyer> getAllBuyers() {
		// An empty filter sorted ascending by name, so every buyer is returned in name order.
		return buyerDAO.find(Filters.empty(), Sorts.ascending("name"), 0, 0);
	}

	@Override
	public Iterable<Buyer> getAllBuyers(List<String> ids) {
		// Ids that are not valid ObjectId hex strings are dropped without error, so the result can
		// be shorter than the input; an empty list matches nothing.
		return buyerDAO.find(Filters.in("_id", ids.stream().filter(ObjectId::isValid).map(ObjectId::new).toList()));
	}

	@Override
	public String addEditBuyer(Buyer buyer, OBUser user, String sessionID) throws OBSimilarObjectException {
		// A blank name is refused with the same exception type as a duplicate.
		if (buyer.getName() == null || buyer.getName().isBlank()) {
			throw new OBSimilarObjectException("A buyer needs a name");
		}
		List<Bson> same = new ArrayList<>();
		same.add(Filters.eq("name", buyer.getName()));
		// The code joins the check only when it is set, so buyers without a code never clash on
		// code.
		if (buyer.getCode() != null && !buyer.getCode().isEmpty()) {
			same.add(Filters.eq("code", buyer.getCode()));
		}
		boolean added = buyer.getId() == null;
		// A new buyer clashes with any buyer sharing its name or code, while an edited one ignores
		// its own record. Renaming buyer A to buyer B's name fails, but saving A unchanged passes.
		if (buyerDAO.count(added ? Filters.or(same) : Filters.and(Filters.ne("_id", buyer.getId()), Filters.or(same))) > 0) {
			throw new OBSimilarObjectException("A buyer with the same name or code exists: " + buyer.getName());
		}
		buyerDAO.save(buyer);
		// added was computed before save, so the log picks add or edit correctly even if save sets
		// the id.
		auditLog.log(hostContext, added ? "log.message.buyer.add" : "log.message.buyer.edit", buyer.getName(), added ? Log.ACTION.ADD : Log.ACTION.UPDATE,
				Log.TOPIC.BUYERS, buyer.getIdString(), user);
		return buyer.getIdString();
	}

	@Override
	public void editBuyer(Buyer buyer) {
		// Saves without the name and code check and without an audit log entry.
		buyerDAO.save(buyer);
	}

	@Override
	public void removeBuyer(Buyer buyer) throws DaoDatabaseException {
		Bson ofBuyer = Filters.eq("buyerID", buyer.getIdString());
		try {
			// Dependents are deleted first and the buyer last, so a MongoException midway leaves
			// the buyer in place; it is wrapped in DaoDatabaseException.
			new ThirdPartDAO(hostContext).deleteMany(ofBuyer);
			analyticalBreakDownServiceFactory.create(hostContext).deleteAnalyticalBreakDownForBuyer(buyer.getIdString());
			BuyerConfigurationService.collection(hostContext).deleteMany(ofBuyer);
			buyerDAO.delete(buyer.getIdString());
		} catch (MongoException e) {
			throw new DaoDatabaseException("Can not delete buyer " + buyer.getIdString(), e);
		}
	}

	@Override
	public boolean addFinancialPeriod(String buyerID, FinancialPeriod period) {
		// Returns false for an unknown buyer instead of throwing.
		Buyer buyer = buyerDAO.getById(buyerID);
		if (buyer == null) {
			return false;
		}
		buyer.addFinancialPeriod(period);
		buyerDAO.save(buyer);
		return true;
	}

	@Override
	public List<Template> getTemplates(Buyer buyer, boolean withIndexInfos) {
		// Gives one template per generic template, each resolved to the buyer's version by
		// getTemplate; toList returns an unmodifiable list, though its templates can still be
		// changed.
		List<Template> templates = templateLoaderFactory.create(hostContext).getGenericTemplates().stream().map(g -> getTemplate(buyer, g.getIdString())).toList();
		if (!withIndexInfos) {
			// Without index infos, extractors are set to null on the returned template objects.
			templates.forEach(t -> t.setExtractors(null));
		}
		return templates;
	}

	@Override
	public Template getTemplate(Buyer buyer, String parentID) {
		return associatedTemplateServiceFactory.create(hostContext).loadTemplate(parentID, buyer, null);
	}

	@Override
	public boolean checkIfBuyerTemplateIsShared(String templateID) {
		return associatedTemplateServiceFactory.create(hostContext).isShared(templateID);
	}
}
