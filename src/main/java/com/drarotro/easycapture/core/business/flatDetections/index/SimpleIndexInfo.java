/*
 * Index holding one string, which value() returns as is, possibly null.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

public class SimpleIndexInfo extends AIndexInfo {

	private String value;

	@Override
	public Object value() {
		return value;
	}

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
