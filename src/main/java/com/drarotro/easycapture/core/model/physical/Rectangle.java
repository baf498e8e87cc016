/*
 * Mutable page area offering a point test, its centre and a union; unknown JSON properties are
 * ignored.
 */
package com.drarotro.easycapture.core.model.physical;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An area of a page, in PDF points from the top-left corner of the (rotated) page. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rectangle {
	private double x;
	private double y;
	private double width;
	private double height;

	public Rectangle() {
	}

	public Rectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	/**
	 * Edges count as inside: the rectangle (10, 20, 30, 40) contains the point (40, 60).
	 */
	public boolean contains(double px, double py) {
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}

	/**
	 * cx and cy give the centre: for (10, 20, 30, 40) they are 25 and 40.
	 */
	public double cx() {
		return x + width / 2;
	}

	public double cy() {
		return y + height / 2;
	}

	/**
	 * Returns the smallest rectangle covering both: (0, 0, 10, 10) with (5, 5, 10, 10) gives (0,
	 * 0, 15, 15).
	 */
	public Rectangle union(Rectangle o) {
		double nx = Math.min(x, o.x), ny = Math.min(y, o.y);
		return new Rectangle(nx, ny, Math.max(x + width, o.x + o.width) - nx, Math.max(y + height, o.y + o.height) - ny);
	}
}
