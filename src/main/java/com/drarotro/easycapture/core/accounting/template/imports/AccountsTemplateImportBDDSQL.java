/*
 * Holds what a JDBC account import needs: the driver class, the connection URL and login, the
 * query to run, and the names of the result columns that give each account's fields.
 */
package com.drarotro.easycapture.core.accounting.template.imports;

/** Accounts read through JDBC; the query is run as given. */
public class AccountsTemplateImportBDDSQL extends AccountsTemplateImport {

	private String driver;
	private String url;
	private String user;
	private String password;
	private String query;
	/**
	 * Column names default to "number" and "label", so a query that aliases its columns that way
	 * needs no setting here.
	 */
	private String numberColumn = "number";
	private String labelColumn = "label";
	/**
	 * Type and collective columns start null, unlike number and label, and stay so until a column
	 * is named.
	 */
	private String typeColumn;
	private String collectiveColumn;

	public String getDriver() { return driver; }
	public void setDriver(String driver) { this.driver = driver; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getQuery() { return query; }
	public void setQuery(String query) { this.query = query; }
	public String getNumberColumn() { return numberColumn; }
	public void setNumberColumn(String numberColumn) { this.numberColumn = numberColumn; }
	public String getLabelColumn() { return labelColumn; }
	public void setLabelColumn(String labelColumn) { this.labelColumn = labelColumn; }
	public String getTypeColumn() { return typeColumn; }
	public void setTypeColumn(String typeColumn) { this.typeColumn = typeColumn; }
	public String getCollectiveColumn() { return collectiveColumn; }
	public void setCollectiveColumn(String collectiveColumn) { this.collectiveColumn = collectiveColumn; }
}
