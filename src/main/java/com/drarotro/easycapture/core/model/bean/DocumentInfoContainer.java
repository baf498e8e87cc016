package com.drarotro.easycapture.core.model.bean;

import java.util.List;

/** A page of documents and the total count matching the filters. */
public record DocumentInfoContainer(List<DocumentInformation> documents, long total) {
}
