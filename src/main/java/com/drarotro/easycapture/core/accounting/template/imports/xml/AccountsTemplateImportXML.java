/*
 * Holds the XPath expressions an XML account import uses: accountPath selects the account nodes,
 * and the number, label, type and collective paths are read from each of them.
 */
package com.drarotro.easycapture.core.accounting.template.imports.xml;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;

/** Accounts read from an XML file by XPath (field paths relative to an account node). */
public class AccountsTemplateImportXML extends AccountsTemplateImport {

	private String filePath;
	/**
	 * "//account" matches every element named account at any depth; "number" and "label" then name
	 * child elements of that node.
	 */
	private String accountPath = "//account";
	private String numberPath = "number";
	private String labelPath = "label";
	/**
	 * Type and collective paths start null, unlike number and label.
	 */
	private String typePath;
	private String collectivePath;

	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getAccountPath() { return accountPath; }
	public void setAccountPath(String accountPath) { this.accountPath = accountPath; }
	public String getNumberPath() { return numberPath; }
	public void setNumberPath(String numberPath) { this.numberPath = numberPath; }
	public String getLabelPath() { return labelPath; }
	public void setLabelPath(String labelPath) { this.labelPath = labelPath; }
	public String getTypePath() { return typePath; }
	public void setTypePath(String typePath) { this.typePath = typePath; }
	public String getCollectivePath() { return collectivePath; }
	public void setCollectivePath(String collectivePath) { this.collectivePath = collectivePath; }
}
