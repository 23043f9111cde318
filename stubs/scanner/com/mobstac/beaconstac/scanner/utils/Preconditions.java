/*
 * Stand-in for the scanner library that the SDK imports (not served by any registry): the checks
 * made before a scan starts.
 */
package com.mobstac.beaconstac.scanner.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.mobstac.beaconstac.scanner.ScannerException;

public class Preconditions {
    // The same numbers as the SDK's ErrorType, which passes them on
    private static final int NO_BLUETOOTH = 3;
    private static final int NO_LOCATION_PERMISSION = 4;

    /**
     * @return why scanning cannot start, or null when it can
     */
    public static ScannerException checkInitialPreconditions(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return new ScannerException("Bluetooth is not available on this device", NO_BLUETOOTH);
        }
        if (!adapter.isEnabled()) {
            return new ScannerException("Bluetooth is turned off", NO_BLUETOOTH);
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new ScannerException("Location permission is not granted", NO_LOCATION_PERMISSION);
        }
        return null;
    }
}
