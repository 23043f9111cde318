/*
 * Stand-in for the scanner library that the SDK imports (not served by any registry): why a scan
 * cannot run, with a code.
 */
package com.mobstac.beaconstac.scanner;

public class ScannerException extends Exception {
    private final int errorCode;

    public ScannerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
