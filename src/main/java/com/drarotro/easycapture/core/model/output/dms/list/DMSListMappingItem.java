package com.drarotro.easycapture.core.model.output.dms.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// Links a DMS value list to the capture item (one of IDMSService.getCaptureItems()) whose values fill it.
@JsonIgnoreProperties(ignoreUnknown = true)
public record DMSListMappingItem(String idList, String captureItem) {
}
