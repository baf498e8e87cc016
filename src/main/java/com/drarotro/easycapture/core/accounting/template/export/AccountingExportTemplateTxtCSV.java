/*
 * Holds the settings a text or CSV export is written with. Every property is plainly mutable, and
 * most start with a default, so a template built without them still has values to use; header,
 * lineFormat and footer start null.
 */
package com.drarotro.easycapture.core.accounting.template.export;

/** Text export: header, lineFormat per line (or analytical share), footer. */
public class AccountingExportTemplateTxtCSV extends AccountingExportTemplate {

	private String header;
	private String lineFormat;
	private String footer;
	/**
	 * Which kind of object each rendered line is bound to; ENTRY by default, otherwise any
	 * CONTEXT_VARIABLE value.
	 */
	private ExportVariableModel.CONTEXT_VARIABLE lineContext = ExportVariableModel.CONTEXT_VARIABLE.ENTRY;
	private String decimalSeparator = ",";
	private String dateFormat = "dd/MM/yyyy";
	/**
	 * Defaults to carriage return plus line feed; the other defaults are a comma for decimals and
	 * a day/month/year date pattern.
	 */
	private String lineSeparator = "\r\n";

	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }
	public String getLineFormat() { return lineFormat; }
	public void setLineFormat(String lineFormat) { this.lineFormat = lineFormat; }
	public String getFooter() { return footer; }
	public void setFooter(String footer) { this.footer = footer; }
	public ExportVariableModel.CONTEXT_VARIABLE getLineContext() { return lineContext; }
	public void setLineContext(ExportVariableModel.CONTEXT_VARIABLE lineContext) { this.lineContext = lineContext; }
	public String getDecimalSeparator() { return decimalSeparator; }
	public void setDecimalSeparator(String decimalSeparator) { this.decimalSeparator = decimalSeparator; }
	public String getDateFormat() { return dateFormat; }
	public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
	public String getLineSeparator() { return lineSeparator; }
	public void setLineSeparator(String lineSeparator) { this.lineSeparator = lineSeparator; }
}
