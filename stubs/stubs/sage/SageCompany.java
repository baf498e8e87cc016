// Stand-in for the Sage OMC COM library (Sage 100 accounting "Objets Métiers"): not rebuilt here. A company file is
// kept in memory: its chart of accounts, its journals and the entry lines it received.
package stubs.sage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SageCompany {

	private static final Map<String, SageCompany> COMPANIES = new ConcurrentHashMap<>();

	private final List<String[]> accounts = new ArrayList<>();
	private final List<String[]> importedLines = new ArrayList<>();

	/** An empty or missing name is refused as the COM library does. */
	public static SageCompany open(String companyName) {
		if (companyName == null || companyName.isBlank()) {
			throw new IllegalArgumentException("Sage company file name is missing");
		}
		return COMPANIES.computeIfAbsent(companyName, n -> new SageCompany());
	}

	/** Accounts as {number, label, collective account number or null}. */
	public synchronized List<String[]> getAccounts() { return new ArrayList<>(accounts); }

	public List<String> getJournals() { return List.of("ACH", "VTE", "BQ"); }

	/** Receives entry lines as {journal, date, piece, account, personal account, label, debit, credit}. */
	public synchronized void importEntries(List<String[]> lines) {
		importedLines.addAll(lines);
	}
}
