package com.drarotro.easycapture.core.actors.context.input.dms;

// Key of a DMS input: the id of the DMS config whose input folder is absorbed.
public record DMSInputKey(String dmsConfigID) {
}
