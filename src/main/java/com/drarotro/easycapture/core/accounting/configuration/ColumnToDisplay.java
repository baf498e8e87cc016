/*
 * One grid column, described by a key, a title and a system flag.
 */
package com.drarotro.easycapture.core.accounting.configuration;

/** A column of the entry grid. */
public class ColumnToDisplay {

	private String key;
	private String title;
	/**
	 * With the pair getIsSystem and setIsSystem, bean-based JSON mapping names this property
	 * "isSystem".
	 */
	private boolean isSystem;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public boolean getIsSystem() { return isSystem; }
	public void setIsSystem(boolean isSystem) { this.isSystem = isSystem; }
}
