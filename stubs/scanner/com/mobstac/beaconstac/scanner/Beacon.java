/*
 * Stand-in for the scanner library that the SDK imports (not served by any registry): one device
 * that advertises Eddystone frames, as decoded from its service data (UUID 0xFEAA).
 */
package com.mobstac.beaconstac.scanner;

import android.os.SystemClock;

public class Beacon {
    private static final byte FRAME_UID = 0x00;
    private static final byte FRAME_URL = 0x10;
    private static final byte FRAME_TLM = 0x20;
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private final String deviceAddress;
    private boolean eddystone;
    private String namespace;
    private String instance;
    private String url;
    private int txPower;
    private int rssi;
    private int batteryMillivolts;
    private int temperature;
    private long lastSeen;
    private long transmissionInterval;

    Beacon(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Takes one sighting of the device with the service data of its Eddystone frame.
     */
    synchronized void update(byte[] frame, int rssi) {
        long now = SystemClock.elapsedRealtime();
        if (lastSeen > 0) {
            transmissionInterval = now - lastSeen;
        }
        lastSeen = now;
        this.rssi = rssi;
        if (frame == null || frame.length < 2) {
            return;
        }
        switch (frame[0]) {
            case FRAME_UID:
                if (frame.length >= 18) {
                    eddystone = true;
                    txPower = frame[1];
                    namespace = hex(frame, 2, 10);
                    instance = hex(frame, 12, 6);
                }
                break;
            case FRAME_URL:
                if (frame.length >= 3 && frame[2] >= 0 && frame[2] < URL_SCHEMES.length) {
                    eddystone = true;
                    txPower = frame[1];
                    StringBuilder text = new StringBuilder(URL_SCHEMES[frame[2]]);
                    for (int i = 3; i < frame.length; i++) {
                        int code = frame[i] & 0xFF;
                        text.append(code < URL_EXPANSIONS.length ? URL_EXPANSIONS[code] : String.valueOf((char) code));
                    }
                    url = text.toString();
                }
                break;
            case FRAME_TLM:
                if (frame.length >= 6 && frame[1] == 0) {
                    eddystone = true;
                    batteryMillivolts = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                    // Signed 8.8 fixed point: the whole degrees are the high byte
                    temperature = frame[4];
                }
                break;
            default:
                break;
        }
    }

    private static String hex(byte[] bytes, int offset, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            text.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return text.toString();
    }

    /**
     * @return true when the device was last seen longer ago than the given time
     */
    public synchronized boolean isOutOfRange(long millis) {
        return SystemClock.elapsedRealtime() - lastSeen > millis;
    }

    public boolean isEddystone() {
        return eddystone;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * The iBeacon proximity UUID: Eddystone frames carry none.
     */
    public String getUuidString() {
        return null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getInstance() {
        return instance;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Calibrated power at 0 m, in dBm.
     */
    public int getEddyStoneTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Whole degrees Celsius from the last telemetry frame.
     */
    public int getTemperature() {
        return temperature;
    }

    /**
     * Milliseconds between the last two sightings.
     */
    public long getTransmissionInterval() {
        return transmissionInterval;
    }

    /**
     * The telemetry voltage as a share of a full 3 V cell.
     */
    public int getBatteryPercentage() {
        return Math.min(100, batteryMillivolts / 30);
    }
}
