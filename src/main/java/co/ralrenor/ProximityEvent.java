package co.ralrenor;

import android.content.Intent;

import co.ralrenor.common.utils.Logger;
import co.ralrenor.geofence.repository.models.GeoFence;
import co.ralrenor.models.NearBeacon;

/**
 * Represents an event that was generated when user comes close to a beacon or geofence
 */
public class ProximityEvent {

    public static final String EVENT_TYPE = "proximity_event_type";
    public static final String EVENT_DATA = "proximity_event_data";
    /**
     * These values must stay distinct and nonzero, because 0 is what a missing type extra reads
     * as.
     */
    public static final int EVENT_TYPE_BEACON = 505;
    public static final int EVENT_TYPE_GEOFENCE = 506;
    public static final int EVENT_TYPE_BEACON_EXIT = 507;

    /**
     * Listener to receive updates on ProximityEvent
     */
    public interface Listener {

        /**
         * Called when user enters a region of interest.
         *
         * @param geoFence Geofence of interest
         */
        void onGeoFenceDetected(GeoFence geoFence);

        /**
         * Called when user enters a region of interest.
         *
         * @param nearBeacon NearBeacon of interest
         */
        void onBeaconDetected(NearBeacon nearBeacon);

        /**
         * Called when user exits the beacon region
         */
        void onBeaconRegionExit();

    }

    /**
     * Dispatches the event carried by the intent to the listener
     */
    public static void process(Intent intent, Listener proximityListener) {
        if (proximityListener == null) {
            throw new IllegalArgumentException("ProximityListener cannot be null");
        }

        // A missing type extra reads as 0, which matches no event type, so it falls to the default
        // branch and the listener is not called.
        int eventType = intent.getIntExtra(EVENT_TYPE, 0);

        switch (eventType) {
            case EVENT_TYPE_BEACON:
                // If EVENT_DATA is absent, this is null and is passed to the listener unchanged.
                NearBeacon nearBeacon = intent.getParcelableExtra(EVENT_DATA);
                proximityListener.onBeaconDetected(nearBeacon);
                break;
            case EVENT_TYPE_BEACON_EXIT:
                // Exit events carry no data, so EVENT_DATA is not read.
                proximityListener.onBeaconRegionExit();
                break;
            case EVENT_TYPE_GEOFENCE:
                GeoFence geoFence = intent.getParcelableExtra(EVENT_DATA);
                proximityListener.onGeoFenceDetected(geoFence);
                break;
            default:
                Logger.error("ProximityEvent: Invalid event type");

        }

    }

}
