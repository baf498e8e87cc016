/*
 * Mutable key/value holder; the empty constructor and setters let a JSON mapper build it, and the
 * two-argument constructor sets both at once.
 */
package com.drarotro.easycapture.core.accounting.template.export;

/** Generic pair written to JSON as {key, value}. */
public class OBPairValue<K, V> {

	private K key;
	private V value;

	public OBPairValue() {
	}

	public OBPairValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() { return key; }
	public void setKey(K key) { this.key = key; }
	public V getValue() { return value; }
	public void setValue(V value) { this.value = value; }
}
