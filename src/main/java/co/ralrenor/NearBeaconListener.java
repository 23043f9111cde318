package co.ralrenor;

import co.ralrenor.models.NearBeacon;

import java.util.ArrayList;

/**
 * onUpdate is documented to fire on both found and lost events, so a listener that only needs the
 * current list can rely on it alone.
 */
public interface NearBeaconListener {
    /**
     * Called when found in range
     *
     * @param beacons array of nearby beacons
     */
    void onBeaconFound(ArrayList<NearBeacon> beacons);

    /**
     * Called when lost from range
     *
     * @param beacons array of nearby beacons
     */
    void onBeaconLost(ArrayList<NearBeacon> beacons);

    /**
     * Called both when in range and lost from range
     *
     * @param beacons array of nearby beacons
     */
    void onUpdate(ArrayList<NearBeacon> beacons);

    /**
     * Called when an error occurs
     *
     * @param error {@link RalreNorException} that describes the error
     */
    void onError(RalreNorException error);
}
