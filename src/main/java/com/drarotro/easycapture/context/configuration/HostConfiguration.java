/*
 * Bean filled by Jackson from a host's configuration block, with property names taken from its
 * getters and setters; any property the block leaves out keeps the default set here.
 */
package com.drarotro.easycapture.context.configuration;

import com.drarotro.easycapture.context.configuration.ocr.HostConfigurationOCR;

/**
 * Settings of one host, read from its entry of hostcontexts in application.conf.
 */
public class HostConfiguration {

	private ApplicationMode applicationMode = ApplicationMode.ACCOUNTING;

	private HostConfigurationOCR configurationOCR = new HostConfigurationOCR();

	private long clientRegisteredTimeoutInMinutes = 60;

	/**
	 * Default 150, independent of the OCR dpi, which defaults to 300.
	 */
	private int pdfToImageTiffDpi = 150;

	private int trashRetentionDays = 30;

	/**
	 * By default reinterpretation is allowed from every APPLICATION_PART.
	 */
	private HostConfigurationOBEngine hostConfigurationOBEngine = new HostConfigurationOBEngine();

	private int logRetentionDays = 0;

	public ApplicationMode getApplicationMode() {
		return applicationMode;
	}

	public void setApplicationMode(ApplicationMode applicationMode) {
		this.applicationMode = applicationMode;
	}

	public long getClientRegisteredTimeoutInMinutes() {
		return clientRegisteredTimeoutInMinutes;
	}

	public void setClientRegisteredTimeoutInMinutes(long clientRegisteredTimeoutInMinutes) {
		this.clientRegisteredTimeoutInMinutes = clientRegisteredTimeoutInMinutes;
	}

	public int getPdfToImageTiffDpi() {
		return pdfToImageTiffDpi;
	}

	public void setPdfToImageTiffDpi(int pdfToImageTiffDpi) {
		this.pdfToImageTiffDpi = pdfToImageTiffDpi;
	}

	public int getLogRetentionDays() {
		return logRetentionDays;
	}

	public void setLogRetentionDays(int logRetentionDays) {
		this.logRetentionDays = logRetentionDays;
	}

	public HostConfigurationOCR getConfigurationOCR() {
		return configurationOCR;
	}

	/**
	 * An explicit null in the block reaches this setter and replaces the default, so
	 * getConfigurationOCR may then return null.
	 */
	public void setConfigurationOCR(HostConfigurationOCR configurationOCR) {
		this.configurationOCR = configurationOCR;
	}

	public int getTrashRetentionDays() {
		return trashRetentionDays;
	}

	public void setTrashRetentionDays(int trashRetentionDays) {
		this.trashRetentionDays = trashRetentionDays;
	}

	public HostConfigurationOBEngine getHostConfigurationOBEngine() {
		return hostConfigurationOBEngine;
	}

	public void setHostConfigurationOBEngine(HostConfigurationOBEngine hostConfigurationOBEngine) {
		this.hostConfigurationOBEngine = hostConfigurationOBEngine;
	}
}
