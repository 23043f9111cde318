/*
 * Holds three lists of RalreNorBeacon: all, found and lost. The constructor gives each field its
 * own copy, so later changes to the caller's lists do not show here.
 */
package co.ralrenor;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class BeaconUpdate {
    @NonNull
    public ArrayList<RalreNorBeacon> foundBeacons;

    @NonNull
    public ArrayList<RalreNorBeacon> lostBeacons;

    @NonNull
    public ArrayList<RalreNorBeacon> allBeacons;

    /**
     * Each null argument leaves an empty list in place, so none of the NonNull fields is ever null
     * after construction.
     */
    public BeaconUpdate(ArrayList<RalreNorBeacon> allBeacons, ArrayList<RalreNorBeacon> foundBeacons, ArrayList<RalreNorBeacon> lostBeacons) {
        this.foundBeacons = new ArrayList<>();
        this.lostBeacons = new ArrayList<>();
        this.allBeacons = new ArrayList<>();
        if (allBeacons != null) {
            this.allBeacons = new ArrayList<>(allBeacons);
        }
        if (foundBeacons != null) {
            this.foundBeacons = new ArrayList<>(foundBeacons);
        }
        if (lostBeacons != null) {
            this.lostBeacons = new ArrayList<>(lostBeacons);
        }
    }
}
