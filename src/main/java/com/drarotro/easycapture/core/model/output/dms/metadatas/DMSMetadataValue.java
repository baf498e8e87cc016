/*
 * Pairs a DMS metadata id with its value; unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DMSMetadataValue(String idMetadata, String value) {
}
