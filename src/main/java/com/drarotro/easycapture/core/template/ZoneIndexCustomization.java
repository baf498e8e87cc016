/*
 * Rectangle on one page from which a single index value is read, keyed by index ID.
 * DocumentInterpreter subtracts one from page, so the default 1 means the first page. It passes x,
 * y, width and height unchanged to a Rectangle.
 */
package com.drarotro.easycapture.core.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Where an index is read (1-based page, PDF points from the top-left). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoneIndexCustomization {

	private String indexID;
	private int page = 1;
	private double x;
	private double y;
	private double width;
	private double height;

	public String getIndexID() { return indexID; }
	public void setIndexID(String indexID) { this.indexID = indexID; }
	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }
	public double getX() { return x; }
	public void setX(double x) { this.x = x; }
	public double getY() { return y; }
	public void setY(double y) { this.y = y; }
	public double getWidth() { return width; }
	public void setWidth(double width) { this.width = width; }
	public double getHeight() { return height; }
	public void setHeight(double height) { this.height = height; }
}
