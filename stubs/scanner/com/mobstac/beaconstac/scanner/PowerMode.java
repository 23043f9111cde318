/*
 * Stand-in for the scanner library that the SDK imports (not served by any registry): how eagerly
 * the radio scans.
 */
package com.mobstac.beaconstac.scanner;

import android.bluetooth.le.ScanSettings;

public enum PowerMode {
    HIGH(ScanSettings.SCAN_MODE_LOW_LATENCY);

    final int scanMode;

    PowerMode(int scanMode) {
        this.scanMode = scanMode;
    }
}
