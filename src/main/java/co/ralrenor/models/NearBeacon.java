package co.ralrenor.models;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import co.ralrenor.RalreNorException;
import co.ralrenor.utils.Util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Locale;

/**
 * An object that represents an individual beacon registered through the RalreNor service.
 * Contains some useful information for use in parsing and ranging beacons; however,
 * most beacon functions should not be managed at the individual beacon level, but should
 * be managed at the aggregated level.
 */
@SuppressWarnings("unused")
public class NearBeacon extends RalreNorModel implements Parcelable {

    @SerializedName("eddystoneUID")
    @Expose
    private String eddystoneUID;
    @SerializedName("proximityID")
    @Expose
    private String proximityID;
    @SerializedName("eddystoneURL")
    @Expose
    private String eddystoneURL;
    @SerializedName("eddystoneInstance")
    @Expose
    private String eddystoneInstance;
    @SerializedName("eddystoneNamespace")
    @Expose
    private String eddystoneNamespace;
    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("advertisingInterval")
    @Expose
    private Double advertisingInterval;
    @SerializedName("txPower")
    @Expose
    private Integer txPower;
    @SerializedName("voltage")
    @Expose
    private Integer voltage;
    @SerializedName("temperature")
    @Expose
    private Integer temperature;
    @SerializedName("rssi")
    @Expose
    private Integer rssi;
    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("updated")
    @Expose
    private String updated;
    @SerializedName("lastSeen")
    @Expose
    private String lastSeen;
    @SerializedName("attachmentsUpdated")
    @Expose
    private String attachmentsUpdated;
    /**
     * Null for beacons that have no business.
     */
    @SerializedName("business")
    @Expose
    @Nullable
    private Business business;
    @SerializedName("attachments")
    @Expose
    private Attachments attachments;

    /**
     * Set only through setBookmarked. It is carried through parcels as the last byte written.
     */
    private boolean bookmarked;

    NearBeacon() {
    }

    public String getEddystoneUID() {
        return eddystoneUID;
    }

    void setEddystoneUID(String eddystoneUID) {
        this.eddystoneUID = eddystoneUID;
    }

    String getProximityID() {
        return proximityID;
    }

    void setProximityID(String proximityID) {
        this.proximityID = proximityID;
    }

    public String getEddystoneURL() {
        return eddystoneURL;
    }

    void setEddystoneURL(String eddystoneURL) {
        this.eddystoneURL = eddystoneURL;
    }

    String getEddystoneInstance() {
        return eddystoneInstance;
    }

    void setEddystoneInstance(String eddystoneInstance) {
        this.eddystoneInstance = eddystoneInstance;
    }

    String getEddystoneNamespace() {
        return eddystoneNamespace;
    }

    void setEddystoneNamespace(String eddystoneNamespace) {
        this.eddystoneNamespace = eddystoneNamespace;
    }

    String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    Double getAdvertisingInterval() {
        return advertisingInterval;
    }

    void setAdvertisingInterval(Double advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    Integer getTxPower() {
        return txPower;
    }

    void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    Integer getVoltage() {
        return voltage;
    }

    void setVoltage(Integer voltage) {
        this.voltage = voltage;
    }

    Integer getTemperature() {
        return temperature;
    }

    void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    Integer getRssi() {
        return rssi;
    }

    void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    String getCreated() {
        return created;
    }

    void setCreated(String created) {
        this.created = created;
    }

    String getUpdated() {
        return updated;
    }

    void setUpdated(String updated) {
        this.updated = updated;
    }

    String getLastSeen() {
        return lastSeen;
    }

    void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    String getAttachmentsUpdated() {
        return attachmentsUpdated;
    }

    void setAttachmentsUpdated(String attachmentsUpdated) {
        this.attachmentsUpdated = attachmentsUpdated;
    }

    /**
     * Gets the business associated with the beacon, if any.
     *
     * @return A {@link Business} object representing the business associated with the beacon,
     * or {@code null} if a business is not associated with this beacon.
     */
    public Business getBusiness() {
        return business;
    }

    void setBusiness(Business business) {
        this.business = business;
    }

    /**
     * Gets the set of attachments associated with the beacon, if any.
     *
     * @return An {@link Attachments} object representing the set of
     * attachments associated with this beacon.
     */
    public Attachments getAttachments() {
        return attachments;
    }

    void setAttachments(Attachments attachments) {
        this.attachments = attachments;
    }

    /**
     * Gets whether the beacon is currently bookmarked by the user.
     *
     * @return True if the beacon is bookmarked, false otherwise.
     */
    public boolean isBookmarked() {
        return this.bookmarked;
    }

    /**
     * Bookmarks or removes a bookmarks on the current beacon.
     */
    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    /**
     * Contextually gets the specific beacon attachment associated with the device's
     * current language.
     *
     * @return An attachment object for the device's language, or null if no attachment
     * is available in that language.
     */
    @Nullable
    public ProximityAttachment getAttachmentForCurrentLanguage(Context context) {
        // Uses the configuration locale, so changing the device language changes which attachment
        // is picked.
        Locale current = context.getResources().getConfiguration().locale;
        // The two-letter language code; for example, "en".
        String code = current.getLanguage();

        // Assumes attachments are present. The lookup returns null when no entry matches the code.
        return getAttachments().getProximityApiAttachment(code);
    }

    /**
     * Retrieves the best available attachment contextually based on the current device
     * language and physical web activity.
     *
     * If an attachment is available for the device language, it is returned. Otherwise,
     * the system active physical web attachment is returned, if available.
     *
     * @param context The calling context.
     * @return An attachment object, or null if no attachment is available.
     */
    @Nullable
    public BeaconAttachment getBestAvailableAttachment(Context context) {
        BeaconAttachment bestAttachment = getAttachmentForCurrentLanguage(context);

        // The cast depends on getAttachmentForCurrentLanguage returning a ProximityAttachment. A
        // language match without a title or URL also triggers the fallback.
        if (bestAttachment == null || !((ProximityAttachment) bestAttachment).isUsable()) {
            PhysicalWeb physicalWeb = getAttachments().getPhysicalWebAttachment();

            // The physical web attachment is used only when it is active. Otherwise the language
            // attachment is returned as is, so callers can still get one whose isUsable is false.
            if (physicalWeb != null && physicalWeb.isActive()) {
                bestAttachment = physicalWeb;
            }
        }

        return bestAttachment;
    }

    /**
     * Launches a Custom Tabs activity with a given attachment's URL.
     *
     * @param context    The calling context.
     * @param attachment The attachment to retrieve the URL from.
     */
    public void launchUrl(Context context, BeaconAttachment attachment) {
        // Delegates with no query parameters.
        launchUrl(context, attachment, null);
    }

    /**
     * Launches a Custom Tabs activity with a given attachment's URL using the
     * provided query parameters.
     *
     * @param context The calling context.
     */
    public void launchUrl(Context context, BeaconAttachment attachment,
                          HashMap<String, String> queryParams) {
        // A null attachment and a null URL both throw RalreNorException, before the context is
        // checked.
        if (attachment == null || attachment.getUrl() == null) {
            throw new RalreNorException("No URL associated with the provided attachment");
        }

        // Only an Activity context is accepted. Application or service contexts throw.
        if (context instanceof Activity) {
            Util.startChromeTabs(context, attachment.getUrl(), true, queryParams);
        } else {
            throw new RalreNorException("Must use activity context to start browser");
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the Eddystone UID alone; telemetry, business and attachments are ignored. If
        // either UID is null the beacon equals only itself.
        if (obj instanceof NearBeacon) {
            NearBeacon b = (NearBeacon) obj;
            if (b.getEddystoneUID() != null && this.getEddystoneUID() != null) {
                return b.getEddystoneUID().equals(this.getEddystoneUID());
            }
            return b == this;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Uses only the UID, matching equals; without one, 0.
        return eddystoneUID == null ? 0 : eddystoneUID.hashCode();
    }

    @ClassType
    @Override
    public int getClassId() {
        return ClassType.NEAR_BEACON;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each nullable number is written as a presence byte (0 for absent, 1 for present), followed
     * by its value only when present, so null survives the round trip. The field order must match
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eddystoneUID);
        dest.writeString(this.proximityID);
        dest.writeString(this.eddystoneURL);
        dest.writeString(this.eddystoneInstance);
        dest.writeString(this.eddystoneNamespace);
        dest.writeString(this.uuid);
        if (this.advertisingInterval == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.advertisingInterval);
        }
        if (this.txPower == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.txPower);
        }
        if (this.voltage == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.voltage);
        }
        if (this.temperature == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.temperature);
        }
        if (this.rssi == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.rssi);
        }
        dest.writeString(this.created);
        dest.writeString(this.updated);
        dest.writeString(this.lastSeen);
        dest.writeString(this.attachmentsUpdated);
        // writeParcelable records the class name, which readParcelable resolves using the class
        // loader given on the read side.
        dest.writeParcelable(this.business, flags);
        dest.writeParcelable(this.attachments, flags);
        // The boolean is written as 1 or 0. The reader treats any non-zero byte as true.
        dest.writeByte(this.bookmarked ? (byte) 1 : (byte) 0);
    }

    /**
     * Must read in exactly the order that writeToParcel writes. Adding a field means changing both
     * methods.
     */
    protected NearBeacon(Parcel in) {
        this.eddystoneUID = in.readString();
        this.proximityID = in.readString();
        this.eddystoneURL = in.readString();
        this.eddystoneInstance = in.readString();
        this.eddystoneNamespace = in.readString();
        this.uuid = in.readString();
        // A 0 flag means no value follows for this field, so nothing more is read for it.
        if (in.readByte() == 0) {
            this.advertisingInterval = null;
        } else {
            this.advertisingInterval = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.txPower = null;
        } else {
            this.txPower = in.readInt();
        }
        if (in.readByte() == 0) {
            this.voltage = null;
        } else {
            this.voltage = in.readInt();
        }
        if (in.readByte() == 0) {
            this.temperature = null;
        } else {
            this.temperature = in.readInt();
        }
        if (in.readByte() == 0) {
            this.rssi = null;
        } else {
            this.rssi = in.readInt();
        }
        this.created = in.readString();
        this.updated = in.readString();
        this.lastSeen = in.readString();
        this.attachmentsUpdated = in.readString();
        this.business = in.readParcelable(Business.class.getClassLoader());
        this.attachments = in.readParcelable(Attachments.class.getClassLoader());
        this.bookmarked = in.readByte() != 0;
    }

    public static final Creator<NearBeacon> CREATOR = new Creator<NearBeacon>() {
        @Override
        public NearBeacon createFromParcel(Parcel source) {
            return new NearBeacon(source);
        }

        @Override
        public NearBeacon[] newArray(int size) {
            return new NearBeacon[size];
        }
    };
}
