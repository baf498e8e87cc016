package com.drarotro.easycapture.core.model;

/** Text search of the autocomplete lists. */
public interface Autocomplete {

	enum SearchMode { START_WITH, CONTAINS, EXACT }
}
