package com.drarotro.easycapture.core.model.physical;

/** A text found on a page, with the rectangle around it. */
public record TextZone(int page, String text, Rectangle rectangle) {
}
