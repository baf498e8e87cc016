/*
 * Links a document type string to the columns shown in its entry grid. columnsToDisplay starts
 * null, so callers must handle a type that has no column list.
 */
package com.drarotro.easycapture.core.accounting.configuration;

/** Entry-grid settings of one document type. */
public class AccountingTypeConfig {

	private String documentType;
	private ColumnsToDisplay columnsToDisplay;

	public String getDocumentType() { return documentType; }
	public void setDocumentType(String documentType) { this.documentType = documentType; }
	public ColumnsToDisplay getColumnsToDisplay() { return columnsToDisplay; }
	public void setColumnsToDisplay(ColumnsToDisplay columnsToDisplay) { this.columnsToDisplay = columnsToDisplay; }
}
