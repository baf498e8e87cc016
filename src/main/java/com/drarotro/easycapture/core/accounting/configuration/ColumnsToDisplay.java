package com.drarotro.easycapture.core.accounting.configuration;

import java.util.ArrayList;
import java.util.List;

/** Columns of the entry grid of one accounting type. */
public class ColumnsToDisplay {

	private List<ColumnToDisplay> columnToDisplays = new ArrayList<>();

	public List<ColumnToDisplay> getColumnToDisplays() { return columnToDisplays; }
	public void setColumnToDisplays(List<ColumnToDisplay> columnToDisplays) { this.columnToDisplays = columnToDisplays; }
}
