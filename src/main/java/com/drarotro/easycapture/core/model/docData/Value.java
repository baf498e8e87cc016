package com.drarotro.easycapture.core.model.docData;

/** A raw extracted value; written to JSON as the value itself (ValueJacksonSerializer). */
public record Value(Object value) {
}
