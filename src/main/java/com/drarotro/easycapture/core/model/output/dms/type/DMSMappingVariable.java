package com.drarotro.easycapture.core.model.output.dms.type;

// A capture-side variable that a DMS metadata can be mapped onto. source is INDEX, THIRDPART or BUYER.
public record DMSMappingVariable(String name, String label, String source) {
}
