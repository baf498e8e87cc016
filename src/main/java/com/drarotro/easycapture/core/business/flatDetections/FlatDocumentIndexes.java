/*
 * Holds a document's index entries and normalises their text in place, so later comparisons see
 * equal values. formatIndexes drops null entries, then trims and collapses whitespace in single
 * values and in each element of multiple values. Blank results become null.
 */
package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.MultipleIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.SimpleIndexInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** The index values of a document (one entry per index of its template). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlatDocumentIndexes {
	private List<AIndexInfo> indexes = new ArrayList<>();

	public FlatDocumentIndexes() {
	}

	public FlatDocumentIndexes(List<AIndexInfo> indexes) {
		// Keeps the list it is given, so formatIndexes later edits that same list.
		this.indexes = indexes;
	}

	public List<AIndexInfo> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<AIndexInfo> indexes) {
		this.indexes = indexes;
	}

	/** Cleans values so that equal values compare equal. */
	public void formatIndexes(HostConfiguration configuration) {
		// A null list becomes empty so that removeIf can run.
		if (indexes == null)
			indexes = new ArrayList<>();
		indexes.removeIf(Objects::isNull);
		for (AIndexInfo index : indexes) {
			// Other AIndexInfo subclasses are left untouched, and so are multiple indexes with a
			// null list.
			if (index instanceof SimpleIndexInfo simple)
				simple.setValue(clean(simple.getValue()));
			else if (index instanceof MultipleIndexInfo multiple && multiple.getValues() != null)
				multiple.setValues(multiple.getValues().stream().map(FlatDocumentIndexes::clean).collect(Collectors.toList()));
		}
	}

	private static String clean(String value) {
		if (value == null)
			return null;
		// Example: "  12\n  rue " becomes "12 rue", while "   " becomes empty and so null.
		String v = value.trim().replaceAll("\\s+", " ");
		return v.isEmpty() ? null : v;
	}
}
