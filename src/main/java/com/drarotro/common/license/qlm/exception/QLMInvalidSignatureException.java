package com.drarotro.common.license.qlm.exception;

/** The licence server answer is not signed by it. */
public class QLMInvalidSignatureException extends Exception {
}
