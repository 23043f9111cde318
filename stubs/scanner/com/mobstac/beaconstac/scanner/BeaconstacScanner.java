/*
 * Stand-in for the scanner library that the SDK imports (not served by any registry). A device
 * sits behind it, so it reads the host's Bluetooth LE: it scans for Eddystone service data, keeps
 * one Beacon per device address, and reports on the main looper.
 */
package com.mobstac.beaconstac.scanner;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.mobstac.beaconstac.scanner.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class BeaconstacScanner {
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    /**
     * A beacon unseen for this long is lost.
     */
    private static final long LOST_AFTER = TimeUnit.SECONDS.toMillis(10);

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Beacon> beacons = new ConcurrentHashMap<>();
    private long callbackInterval = TimeUnit.SECONDS.toMillis(1);
    private PowerMode powerMode = PowerMode.HIGH;
    private volatile ScanCallbacks callbacks;
    private volatile boolean scanning;
    private BluetoothLeScanner leScanner;

    public BeaconstacScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallbackInterval(long millis) {
        this.callbackInterval = millis;
    }

    public void setPowerMode(PowerMode powerMode) {
        this.powerMode = powerMode;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts scanning, or hands a running scan's reports to these callbacks. A failed
     * precondition goes to onError.
     */
    public synchronized void startScan(ScanCallbacks callbacks) {
        this.callbacks = callbacks;
        if (scanning) {
            return;
        }
        ScannerException exception = Preconditions.checkInitialPreconditions(context);
        if (exception == null) {
            leScanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter().getBluetoothLeScanner();
            if (leScanner == null) {
                exception = new ScannerException("Bluetooth LE scanning is not available", ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
        }
        if (exception != null) {
            callbacks.onError(exception);
            return;
        }
        scanning = true;
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(EDDYSTONE).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(powerMode.scanMode).build();
        handler.postDelayed(report, callbackInterval);
        leScanner.startScan(Collections.singletonList(filter), settings, scanCallback);
    }

    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(report);
        leScanner.stopScan(scanCallback);
        beacons.clear();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] frame = record == null ? null : record.getServiceData(EDDYSTONE);
            if (frame == null || !scanning) {
                return;
            }
            String address = result.getDevice().getAddress();
            Beacon beacon = beacons.get(address);
            boolean found = beacon == null;
            if (found) {
                beacon = new Beacon(address);
            }
            beacon.update(frame, result.getRssi());
            if (found && beacon.isEddystone()) {
                beacons.put(address, beacon);
                final Beacon foundBeacon = beacon;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onBeaconFound(foundBeacon);
                    }
                });
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            scanning = false;
            handler.removeCallbacks(report);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onError(new ScannerException("Bluetooth LE scan failed", errorCode));
                }
            });
        }
    };

    /**
     * Every callback interval: reports the beacons lost since the last time, then those in range.
     */
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                return;
            }
            ArrayList<Beacon> inRange = new ArrayList<>();
            Iterator<Beacon> iterator = beacons.values().iterator();
            while (iterator.hasNext()) {
                Beacon beacon = iterator.next();
                if (beacon.isOutOfRange(LOST_AFTER)) {
                    iterator.remove();
                    callbacks.onBeaconLost(beacon);
                } else {
                    inRange.add(beacon);
                }
            }
            callbacks.onScan(inRange);
            handler.postDelayed(this, callbackInterval);
        }
    };
}
