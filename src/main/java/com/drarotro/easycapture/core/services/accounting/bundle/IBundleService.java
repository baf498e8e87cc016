/*
 * Declares the bundle operations used by callers and by the scheduled exporter: deleting entries
 * or whole bundles, listing bundles with optional paging and a state filter, and exporting a
 * bundle either asynchronously or directly with a given template. Export state can also be set
 * afterwards through the success and failure calls.
 */
package com.drarotro.easycapture.core.services.accounting.bundle;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundle;

import java.util.List;
import java.util.concurrent.CompletionStage;

public interface IBundleService {

	/**
	 * BundleService returns false when any id is missing, kept by keepExported or not deleted.
	 */
	boolean deleteAccountEntries(OBUser user, List<String> ids, Log.ACTION action, boolean log, boolean keepExported) throws OBException;

	/** The entries go too (keepEntries is never asked). */
	boolean deleteBundle(OBUser user, AccountEntryBundle bundle, boolean log, boolean keepEntries);

	List<AccountEntryBundle> getCurrentBundles(String buyerId, FinancialPeriod financialPeriod, Ledger ledger);

	List<AccountEntryBundle> getBundles(HostContext hostContext, String buyerId, String limit, String page, FinancialPeriod financialPeriod, Ledger ledger, AccountEntryBundle.STATE state);

	/**
	 * In BundleService the stage completes once the export has run on the capture actor.
	 */
	CompletionStage<ExportedBundle> export(OBUser user, String sessionID, AccountEntryBundle bundle, int nbStartPiece, boolean reset) throws OBException;

	/** All entries when entryIDs is null; pieces numbered from nbStartPiece. */
	ExportedBundle exportWithTemplate(OBUser user, AccountEntryBundle bundle, List<String> entryIDs, AccountingExportTemplate template, int nbStartPiece) throws Exception;

	/**
	 * Sets the export state of the bundle and of its entries flagged for export.
	 */
	boolean exportBundleSuccess(OBUser user, String bundleId);

	boolean exportBundleFailed(OBUser user, String bundleId);
}
