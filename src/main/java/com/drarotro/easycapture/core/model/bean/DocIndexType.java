/*
 * Value types of an index; getRealTypes returns every type except TECHNICAL, in declaration order,
 * as an unmodifiable list.
 */
package com.drarotro.easycapture.core.model.bean;

import java.util.Arrays;
import java.util.Collection;

/** Output type of an index value. */
public enum DocIndexType {
	STRING, NUMBER, AMOUNT, DATE, BOOLEAN, TABLE, TECHNICAL;

	public static Collection<DocIndexType> getRealTypes() {
		return Arrays.stream(values()).filter(t -> t != TECHNICAL).toList();
	}
}
