package com.drarotro.easycapture.core.business.document.builder.sorter;

/** Order of the lines of a table index on the page. */
public enum ArticleDirection {
	TOP_TO_BOTTOM, BOTTOM_TO_TOP
}
