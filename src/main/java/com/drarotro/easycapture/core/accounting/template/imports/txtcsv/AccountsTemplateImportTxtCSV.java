/*
 * Describes how a delimited text file is cut into columns and which column gives each field, for
 * two kinds of file: accounts, and analytical plans with their sections. filePaths holds the path
 * of each kind keyed by TXT_IMPORT_TYPE, and each kind has its own set of column indexes. By
 * default lines are split on ";" and read as UTF-8, and the first line is taken as a header.
 */
package com.drarotro.easycapture.core.accounting.template.imports.txtcsv;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;

import java.util.EnumMap;
import java.util.Map;

/** Accounts (or analytical sections) read from a delimited file; columns are 0-based, -1 is none. */
public class AccountsTemplateImportTxtCSV extends AccountsTemplateImport {

	/**
	 * Account goes with the number, label, type and collective columns; Analytical goes with the
	 * plan and section columns.
	 */
	public enum TXT_IMPORT_TYPE {
		Account, Analytical
	}

	private String separator = ";";
	private String encoding = "UTF-8";
	private int headerLines = 1;
	/**
	 * Left at the int default, so the account number comes from column 0 and the label from column
	 * 1.
	 */
	private int numberColumn;
	private int labelColumn = 1;
	private int typeColumn = -1;
	private int collectiveColumn = -1;
	/**
	 * The analytical defaults run left to right: plan code 0, plan name 1, section code 2, section
	 * name 3.
	 */
	private int planCodeColumn;
	private int planNameColumn = 1;
	private int sectionCodeColumn = 2;
	private int sectionNameColumn = 3;
	/**
	 * EnumMap keeps its keys in enum order and rejects a null key; the setter may put any Map in
	 * its place.
	 */
	private Map<TXT_IMPORT_TYPE, String> filePaths = new EnumMap<>(TXT_IMPORT_TYPE.class);

	public String getSeparator() { return separator; }
	public void setSeparator(String separator) { this.separator = separator; }
	public String getEncoding() { return encoding; }
	public void setEncoding(String encoding) { this.encoding = encoding; }
	public int getHeaderLines() { return headerLines; }
	public void setHeaderLines(int headerLines) { this.headerLines = headerLines; }
	public int getNumberColumn() { return numberColumn; }
	public void setNumberColumn(int numberColumn) { this.numberColumn = numberColumn; }
	public int getLabelColumn() { return labelColumn; }
	public void setLabelColumn(int labelColumn) { this.labelColumn = labelColumn; }
	public int getTypeColumn() { return typeColumn; }
	public void setTypeColumn(int typeColumn) { this.typeColumn = typeColumn; }
	public int getCollectiveColumn() { return collectiveColumn; }
	public void setCollectiveColumn(int collectiveColumn) { this.collectiveColumn = collectiveColumn; }
	public int getPlanCodeColumn() { return planCodeColumn; }
	public void setPlanCodeColumn(int planCodeColumn) { this.planCodeColumn = planCodeColumn; }
	public int getPlanNameColumn() { return planNameColumn; }
	public void setPlanNameColumn(int planNameColumn) { this.planNameColumn = planNameColumn; }
	public int getSectionCodeColumn() { return sectionCodeColumn; }
	public void setSectionCodeColumn(int sectionCodeColumn) { this.sectionCodeColumn = sectionCodeColumn; }
	public int getSectionNameColumn() { return sectionNameColumn; }
	public void setSectionNameColumn(int sectionNameColumn) { this.sectionNameColumn = sectionNameColumn; }
	public Map<TXT_IMPORT_TYPE, String> getFilePaths() { return filePaths; }
	public void setFilePaths(Map<TXT_IMPORT_TYPE, String> filePaths) { this.filePaths = filePaths; }
}
