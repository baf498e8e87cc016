package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.model.physical.Rectangle;

/** A word of the PDF text layer with its place on the page. */
public record RWord(String text, Rectangle rectangle) {
}
