// Stand-in for the Sage OMC COM library (Sage 100 accounting "Objets Métiers"): not rebuilt here. A company is a plain
// UTF-8 text file, the path that the template names as company, one record a line ended by a line break, fields
// separated by ';':
//   A;number;label;collective account number (empty for a general account)    an account of the chart
//   J;code                                                                      a journal
//   E;journal;date;piece;account;personal account;label;debit;credit           an entry line received (appended)
package stubs.sage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class SageCompany {

	private final Path file;

	private SageCompany(Path file) {
		this.file = file;
	}

	/** An empty or missing name is refused as the COM library does. */
	public static SageCompany open(String companyName) {
		if (companyName == null || companyName.isBlank()) {
			throw new IllegalArgumentException("Sage company file name is missing");
		}
		return new SageCompany(Path.of(companyName));
	}

	/** The records of one kind, without the kind, padded with null to the given number of fields. */
	private List<String[]> records(String kind, int fields) {
		try {
			return Files.readAllLines(file).stream().map(l -> l.split(";", -1)).filter(r -> r[0].equals(kind)).map(r -> Arrays.copyOfRange(r, 1, fields + 1)).toList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Accounts as {number, label, collective account number: empty or null for a general account}. */
	public List<String[]> getAccounts() { return records("A", 3); }

	public List<String> getJournals() { return records("J", 1).stream().map(r -> r[0]).toList(); }

	/** Appends entry lines given as {journal, date, piece, account, personal account, label, debit, credit}. */
	public void importEntries(List<String[]> lines) throws IOException {
		Files.writeString(file, lines.stream().map(l -> Arrays.stream(l).map(v -> Objects.toString(v, "")).collect(Collectors.joining(";", "E;", "\n"))).collect(Collectors.joining()),
				StandardOpenOption.APPEND);
	}
}
