package com.drarotro.common.license.qlm.exception;

/** The licence server answer cannot be read. */
public class QLMParseException extends Exception {
}
