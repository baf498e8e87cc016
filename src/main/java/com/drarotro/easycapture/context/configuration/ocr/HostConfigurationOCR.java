/*
 * Plain bean of OCR options whose defaults stay for any option a configuration leaves out.
 */
package com.drarotro.easycapture.context.configuration.ocr;

/** OCR settings of a host or buyer. */
public class HostConfigurationOCR {

	private String language = "fra";
	/**
	 * 300 here is independent of the 150 dpi HostConfiguration uses for PDF to TIFF.
	 */
	private int dpi = 300;
	private boolean deskew = true;
	private boolean autoRotate = true;

	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public int getDpi() { return dpi; }
	public void setDpi(int dpi) { this.dpi = dpi; }
	public boolean isDeskew() { return deskew; }
	public void setDeskew(boolean deskew) { this.deskew = deskew; }
	public boolean isAutoRotate() { return autoRotate; }
	public void setAutoRotate(boolean autoRotate) { this.autoRotate = autoRotate; }
}
