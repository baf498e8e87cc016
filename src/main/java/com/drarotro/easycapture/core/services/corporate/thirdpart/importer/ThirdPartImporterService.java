/*
 * Checks the file first, then reads and applies it in a host job. The header picks the separator
 * and the name column. Each data row upserts one third party keyed by buyer, name and type, and
 * progress advances by one per row. An optional purge of the buyer's parts of that type runs
 * before any row is applied, and the uploaded file is deleted when the job ends, whatever the
 * outcome.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart.importer;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.corporate.thirdpart.ThirdPartDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.AuditLog;
import com.drarotro.easycapture.core.services.corporate.HostJob;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/** CSV/text import: a header row; column "name" (else the first) is the name, the others its values. */
public class ThirdPartImporterService implements IThirdPartImporterService {

	private final HostContext hostContext;
	private final ThirdPartDAO thirdPartDAO;
	private final AuditLog auditLog;

	@Inject
	public ThirdPartImporterService(@Assisted HostContext hostContext, ThirdPartDAOFactory thirdPartDAOFactory, AuditLog auditLog) {
		this.hostContext = hostContext;
		this.thirdPartDAO = thirdPartDAOFactory.create(hostContext);
		this.auditLog = auditLog;
	}

	@Override
	public void importThirdPartFromFile(String buyerID, String thirdPartTypeID, File file, OBUser user, String sessionID, String separator, boolean deleteThirdPart)
			throws OBAlreadyProcessingException, IOException {
		// Checked before the job starts, so the caller gets the error at once rather than from the
		// background.
		if (file == null || !file.isFile()) {
			throw new IOException("No file to import");
		}
		HostJob.start(hostContext, "thirdPartImport", sessionID, progression -> {
			try {
				List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
				// Blank lines are dropped before the header is taken, so a leading empty line
				// never becomes the header.
				lines.removeIf(String::isBlank);
				if (lines.isEmpty()) {
					return;
				}
				// Strips a byte order mark, which would otherwise stick to the first column name
				// and stop it from matching "name".
				String header = lines.remove(0).replace("\uFEFF", "");
				// A given separator wins, using only its first character. Otherwise it is guessed
				// from the header: ';' before tab before ','. Example: header "name;city" picks
				// ';'.
				char sep = separator != null && !separator.isEmpty() ? separator.charAt(0) : header.contains(";") ? ';' : header.contains("\t") ? '\t' : ',';
				List<String> columns = split(header, sep);
				// The match ignores case. indexOf gives -1 when there is no such column, and max
				// turns that into column 0.
				int nameColumn = Math.max(0, columns.stream().map(String::toLowerCase).toList().indexOf("name"));
				progression.start(sessionID, lines.size(), "thirdPartImport");
				if (deleteThirdPart) {
					// Hard delete, soft-deleted parts included. It runs before the rows, so with
					// deleteThirdPart every row creates a new part.
					thirdPartDAO.deleteMany(Filters.and(Filters.eq("buyerID", buyerID), Filters.eq("partType", thirdPartTypeID)));
				}
				for (String line : lines) {
					List<String> cells = split(line, sep);
					// A row shorter than the name column, or with a blank name, is skipped but
					// still counted in the progress.
					String name = nameColumn < cells.size() ? cells.get(nameColumn).trim() : "";
					if (!name.isEmpty()) {
						Map<String, String> values = new HashMap<>();
						// Cells beyond the header width are ignored, and missing trailing cells
						// are left out of the map rather than set to empty.
						IntStream.range(0, Math.min(cells.size(), columns.size())).filter(i -> i != nameColumn).forEach(i -> values.put(columns.get(i).trim(), cells.get(i).trim()));
						// Finds the live part with the same buyer, exact name and type, so a name
						// repeated in the file updates the same part again.
						ThirdPart thirdPart = thirdPartDAO.findOne(Filters.and(Filters.eq("buyerID", buyerID), Filters.eq("name", name), Filters.eq("partType", thirdPartTypeID),
								Filters.ne("deleted", true)));
						if (thirdPart == null) {
							thirdPart = new ThirdPart();
							thirdPart.setName(name);
							thirdPart.setBuyerID(buyerID);
							thirdPart.setPartType(thirdPartTypeID);
						}
						thirdPart.updateValues(values);
						thirdPartDAO.save(thirdPart);
					}
					progression.increment();
				}
				// The logged count is every non-blank data row, skipped rows included; the buyer
				// id is the log target.
				auditLog.log(hostContext, "log.message.thirdPart.import", String.valueOf(lines.size()), Log.ACTION.ADD, Log.TOPIC.THIRDPART, buyerID, user);
			} catch (IOException e) {
				// Rethrown unchecked so the exception can leave the job body.
				throw new UncheckedIOException(e);
			} finally {
				file.delete();
			}
		});
	}

	/** Splits outside quotes; a quoted cell is unquoted ("" is "). */
	static List<String> split(String line, char separator) {
		// Splits only at separators followed by an even number of quotes up to the end of the
		// line, that is, outside quotes; limit -1 keeps trailing empty cells. Example with ',':
		// a,"b,c",d gives a, b,c and d, and "x""y" gives x"y.
		return Arrays.stream(line.split(Pattern.quote(String.valueOf(separator)) + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1))
				.map(c -> c.length() > 1 && c.startsWith("\"") && c.endsWith("\"") ? c.substring(1, c.length() - 1).replace("\"\"", "\"") : c).toList();
	}
}
