package com.drarotro.common.license.qlm.exception;

/** The licence server cannot be reached. */
public class QLMNetworkException extends Exception {
}
