/*
 * Reads a buyer's accounts from the "accounts" collection, by number or by search text. Number
 * lookups build a filter on buyer and number, exact or by prefix, then separate personal accounts
 * from the others with the personalAccount flag. searchFilter only builds a filter, and callers
 * run it.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;

public class AccountDAO extends MongoDAO<Account> {

	@Inject
	public AccountDAO(@Assisted HostContext hostContext) {
		super(hostContext, "accounts", Account.class);
	}

	/** Not exact: the first one starting with that number. */
	public Account getAccountByAccountNumber(String number, String buyerId, boolean exact) { return findOne(Filters.and(byNumber(number, buyerId, exact), Filters.ne("personalAccount", true))); }
	/**
	 * Matches only documents whose personalAccount is true. The non-personal lookup above also
	 * keeps documents where that field is missing.
	 */
	public Account getPersonalAccountByAccountNumber(String number, String buyerId, boolean exact) { return findOne(Filters.and(byNumber(number, buyerId, exact), Filters.eq("personalAccount", true))); }
	/**
	 * buyerId comes first here, unlike in the two lookups it calls, and the match is always exact.
	 */
	public Account getByNumber(String buyerId, String number, boolean personal) { return personal ? getPersonalAccountByAccountNumber(number, buyerId, true) : getAccountByAccountNumber(number, buyerId, true); }

	private Bson byNumber(String number, String buyerId, boolean exact) {
		// Pattern.quote makes dots and other regex characters in the number literal. Example:
		// "401" with exact false matches any number starting with 401, such as "40110".
		return Filters.and(Filters.eq("buyerID", buyerId), exact ? Filters.eq("number", number) : Filters.regex("number", "^" + Pattern.quote(number)));
	}

	/** The text matches number or label by search mode; "_" means none. */
	public Bson searchFilter(String buyerId, String text, Autocomplete.SearchMode mode, String type) {
		List<Bson> filters = new ArrayList<>();
		filters.add(Filters.eq("buyerID", buyerId));
		if (StringUtils.isNotEmpty(text) && !"_".equals(text)) {
			String quoted = Pattern.quote(text);
			// Example: "bank" with START_WITH only matches values that begin with bank, with EXACT
			// only the whole value bank, and otherwise bank anywhere. The "i" option ignores case
			// for both number and label.
			String regex = mode == Autocomplete.SearchMode.START_WITH ? "^" + quoted : mode == Autocomplete.SearchMode.EXACT ? "^" + quoted + "$" : quoted;
			filters.add(Filters.or(Filters.regex("number", regex, "i"), Filters.regex("label", regex, "i")));
		}
		if (StringUtils.isNotEmpty(type) && !"_".equals(type)) {
			filters.add(Filters.eq("type", type));
		}
		return Filters.and(filters);
	}
}
