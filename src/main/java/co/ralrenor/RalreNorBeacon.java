package co.ralrenor;

import android.app.Activity;
import android.content.Context;

import co.ralrenor.models.ClassType;
import co.ralrenor.models.RalreNorModel;
import co.ralrenor.utils.Util;

import com.google.gson.annotations.SerializedName;
import com.mobstac.beaconstac.scanner.Beacon;

import java.util.Date;
import java.util.HashMap;

/**
 * RalreNor representation of an beacon. Every RalreNorBeacon object represents
 * one unique beacon in space.
 */
@Deprecated
public class RalreNorBeacon extends RalreNorModel {
    @Override
    public int getClassId() {
        return ClassType.LEGACY;
    }

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("eddystoneInstance")
    private String eddystoneInstance;

    @SerializedName("eddystoneNamespace")
    private String eddystoneNamespace;

    @SerializedName("eddystoneUID")
    private String eddystoneUID;

    @SerializedName("txPower")
    private String txPower;

    @SerializedName("rssi")
    private String rssi;

    @SerializedName("voltage")
    private String voltage;

    @SerializedName("temperature")
    private String temperature;

    @SerializedName("advertisingInterval")
    private String advertisingInterval;

    @SerializedName("eddystoneURL")
    private String eddystoneURL;

    @SerializedName("physicalWeb")
    private Notification notification;

    /* i.e. empty cons */
    public RalreNorBeacon() {

    }

    /**
     * @param beacon The beacon object to clone
     */
    public RalreNorBeacon(Beacon beacon) {
        // Only Eddystone beacons are accepted.
        if (!beacon.isEddystone()) {
            throw new IllegalArgumentException(beacon.getDeviceAddress() + " does not support Eddystone");
        }

        this.uuid = beacon.getUuidString();
        this.eddystoneInstance = beacon.getInstance();
        this.eddystoneNamespace = beacon.getNamespace();

        // The UID is set only when both parts exist. Otherwise it stays null and the beacon equals
        // only itself.
        if (this.eddystoneInstance != null && this.eddystoneNamespace != null) {
            this.eddystoneUID = this.eddystoneNamespace + this.eddystoneInstance;
        }

        // Numbers are stored as strings. getRssi parses rssi back.
        this.txPower = String.valueOf(beacon.getEddyStoneTxPower());
        this.rssi = String.valueOf(beacon.getRssi());
        this.temperature = String.valueOf(beacon.getTemperature());
        this.advertisingInterval = String.valueOf(beacon.getTransmissionInterval());
        // voltage is derived from the battery percentage. For example, a battery of 80 gives
        // "2400".
        this.voltage = String.valueOf(beacon.getBatteryPercentage() * 30);
        this.eddystoneURL = beacon.getUrl();
    }

    /**
     * Filled from the "physicalWeb" JSON object. getUpdated parses the ISO string on each call.
     */
    public class Notification {
        @SerializedName("eddystoneURL")
        private String eddystoneURL;
        @SerializedName("title")
        private String title;
        @SerializedName("description")
        private String description;
        @SerializedName("icon")
        private String icon;
        @SerializedName("active")
        private Boolean active;
        @SerializedName("updated")
        private String updated;

        public String getEddystoneURL() {
            return eddystoneURL;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public Boolean isActive() {
            return active;
        }

        public Date getUpdated() {
            return Util.IsoToDate(updated);
        }

        public String getDescription() {
            return description;
        }
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * The eddystone UID, namespace followed by instance
     *
     * @return unique eddystone id
     */
    public String getEddystoneUID() {
        return eddystoneUID;
    }

    public int getRssi() {
        int signal = 0;
        try {
            // Returns 0 when rssi is null or not an integer.
            signal = Integer.parseInt(rssi);
        } catch (NumberFormatException e) {
        }
        return signal;
    }

    /**
     * Two beacons are equal if they have the same Eddystone UID
     *
     * @param o The object to compare
     * @return if the uids of the objects are equal
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RalreNorBeacon) {
            RalreNorBeacon b = (RalreNorBeacon) o;
            // A beacon without a UID is equal only to itself.
            if (b.getEddystoneUID() == null || getEddystoneUID() == null) {
                return b == this;
            }
            return b.getEddystoneUID().equals(getEddystoneUID());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the UID that equals compares; a beacon without one hashes to 0.
        return eddystoneUID == null ? 0 : eddystoneUID.hashCode();
    }

    public void launchUrl(Context context) {
        launchUrl(context, null);
    }

    public void launchUrl(Context context, HashMap<String, String> qrExtras) {
        // Any non-Activity context throws. Before the backend has answered, the beacon's own URL opens.
        if (Activity.class.isAssignableFrom(context.getClass())) {
            Util.startChromeTabs(context, getNotification() != null ? getNotification().getEddystoneURL() : eddystoneURL, true, qrExtras);
        } else {
            throw new RalreNorException("Must use activity context to start browser");
        }
    }
}
