/*
 * Shared storage for the accounting templates of one collection, with a templateDefault flag.
 * changeTemplateUsed moves that flag, and save gives it to the first template stored. takeDue
 * picks the scheduled templates whose interval has passed and stamps their run time.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.AccountingTemplate;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

/** Import or export templates. */
public abstract class TemplateDAO<T extends AccountingTemplate> extends MongoDAO<T> {

	protected TemplateDAO(HostContext hostContext, String collectionName, Class<T> type) {
		super(hostContext, collectionName, type);
	}

	/** False when the template does not exist. */
	public boolean changeTemplateUsed(String id) {
		// Checked first so that an unknown id changes nothing. A malformed id also returns false
		// here, because getById gives null.
		if (getById(id) == null) {
			return false;
		}
		// Clears the flag on every other template before setting it on the chosen one.
		collection().updateMany(Filters.ne("_id", new ObjectId(id)), Updates.set("templateDefault", false));
		return collection().updateOne(Filters.eq("_id", new ObjectId(id)), Updates.set("templateDefault", true)).getMatchedCount() == 1;
	}

	@SuppressWarnings("unchecked")
	public <S extends T> Iterable<S> getByType(Class<S> type) { return find(Filters.eq("type", type.getSimpleName())).map(t -> (S) t); }

	public T getDefault() { return findOne(Filters.eq("templateDefault", true)); }

	/** The first template becomes the default one. True when it is new. */
	public boolean save(T template, String[] buyerIDs) {
		if (buyerIDs != null) {
			template.setBuyerIDs(Arrays.asList(buyerIDs));
		}
		boolean isNew = template.getId() == null;
		// Counted before saving, so the template becomes default only when the collection is
		// empty.
		if (count(Filters.empty()) == 0) {
			template.setTemplateDefault(true);
		}
		save(template);
		return isNew;
	}

	public List<T> takeDue() {
		long now = System.currentTimeMillis();
		List<T> due = new ArrayList<>();
		for (T t : find(Filters.gt("scheduleMinutes", 0))) {
			// Example: scheduleMinutes 15 and a last run 20 minutes ago give 1,200,000 ms, which
			// is at least 900,000, so the template is due. Templates without buyers are skipped,
			// and templates that have never run are due at once.
			if (t.getBuyerIDs() != null && !t.getBuyerIDs().isEmpty() && (t.getLastScheduledRun() == null || now - t.getLastScheduledRun().getTime() >= t.getScheduleMinutes() * 60_000L)) {
				// The stamp is saved before returning, so the next call does not pick the same
				// template again within its interval.
				t.setLastScheduledRun(new Date(now));
				save(t);
				due.add(t);
			}
		}
		return due;
	}
}
