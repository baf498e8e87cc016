/*
 * Index holding a list of strings, one per unit.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

import java.util.ArrayList;
import java.util.List;

/** An index with one value per unit. */
public class MultipleIndexInfo extends AIndexInfo {

	private List<String> values = new ArrayList<>();

	@Override
	public Object value() {
		// Returns the field's own list, so changes made through it change this index.
		return values;
	}

	public List<String> getValues() { return values; }
	public void setValues(List<String> values) { this.values = values; }
}
