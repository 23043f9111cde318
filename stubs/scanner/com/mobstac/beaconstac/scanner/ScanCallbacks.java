/*
 * Stand-in for the scanner library that the SDK imports (not served by any registry): the
 * callbacks a scan delivers, on the main looper.
 */
package com.mobstac.beaconstac.scanner;

import java.util.ArrayList;

public interface ScanCallbacks {
    void onRegionExit();

    void onRegionEntry();

    void onBeaconProximity(Beacon beacon);

    void onError(ScannerException e);

    /**
     * The beacons in range, once every callback interval.
     */
    void onScan(ArrayList<Beacon> beacons);

    void onBeaconFound(Beacon beacon);

    void onBeaconLost(Beacon beacon);
}
