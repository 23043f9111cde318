package co.ralrenor;

import java.util.ArrayList;

/**
 * Interface to describe the callback when new beacons are found or
 * beacons went missing.
 * All callback methods are executed on the UI thread.
 */
@Deprecated
public interface RalreNorListener {
    /**
     * Callback that gets called when a beacon is found and or lost
     * or if the allBeacons list changes for any other reason.
     *
     * @param allBeacons all currently visible beacons
     */
    void onUpdate(ArrayList<RalreNorBeacon> allBeacons);

    /**
     * Callback that gets called when a beacon goes missing.
     *
     * @param removed the beacons that are lost
     */
    void onBeaconLost(ArrayList<RalreNorBeacon> removed);

    /**
     * Callback that gets called when a beacon is found;
     *
     * @param added the beacons that were found
     */
    void onBeaconFound(ArrayList<RalreNorBeacon> added);

    /**
     * Receives precondition failures, failed authentication with code 403, and stream errors. Per
     * update, calls arrive as found, then lost, then update.
     */
    void onError(RalreNorException exception);
}
