package co.ralrenor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An object that represents the set of attachments for NearBeacons available through RalreNor.
 */
@SuppressWarnings("unused")
public class Attachments extends RalreNorModel implements Parcelable {

    /**
     * Filled from the JSON "proximityAPI" array and stays null when that key is absent, so callers
     * of the getter must handle null.
     */
    @SerializedName("proximityAPI")
    @Expose
    private List<ProximityAttachment> proximityAttachments = null;
    @SerializedName("physicalWeb")
    @Expose
    private PhysicalWeb physicalWeb;

    Attachments() {
    }

    /**
     * Gets a list containing all of the Proximity Beacon API attachments associated
     * with this beacon.
     *
     * @return A list of {@link ProximityAttachment} representing Proximity Beacon API
     * attachments associated with this beacon.
     */
    public List<ProximityAttachment> getProximityApiAttachments() {
        return proximityAttachments;
    }

    void setProximityAPI(List<ProximityAttachment> proximityAttachments) {
        this.proximityAttachments = proximityAttachments;
    }

    /**
     * Gets the physical web attachment associated with this beacon.
     *
     * @return A {@link PhysicalWeb} object representing the physical web attachment.
     */
    public PhysicalWeb getPhysicalWebAttachment() {
        return physicalWeb;
    }

    void setPhysicalWeb(PhysicalWeb physicalWeb) {
        this.physicalWeb = physicalWeb;
    }

    /**
     * Gets the proximity attachment for the given language. If there is no
     * proximity attachment associated with the language specified, {@code null}
     * is returned.
     *
     * @param language The language code for the desired language.
     * @return A {@link ProximityAttachment} object representing the attachment for the
     * desired language, or {@code null} if no such object could be located.
     */
    public ProximityAttachment getProximityApiAttachment(String language) {
        // A null language or a missing list returns null instead of throwing.
        if (language != null && getProximityApiAttachments() != null) {
            for (ProximityAttachment att : getProximityApiAttachments()) {
                // Entries without a language are skipped. Matching ignores case, so "EN" selects
                // an "en" entry. When codes repeat, the first entry in list order wins.
                if (att.getLanguage() != null &&
                        att.getLanguage().equalsIgnoreCase(language)) {
                    return att;
                }
            }
        }

        return null;
    }

    /**
     * Gets whether this set of attachments is actively being advertised.
     *
     * @return {@code true} if this attachment is active, {@code false} otherwise.
     */
    public boolean isActive() {
        // Only the physical web attachment decides this. Proximity attachments have no effect.
        return getPhysicalWebAttachment() != null && getPhysicalWebAttachment().isActive();
    }

    @Override
    public int hashCode() {
        int code = 0;

        if (this.proximityAttachments != null) {
            code += proximityAttachments.hashCode();
        }

        if (this.physicalWeb != null) {
            code += physicalWeb.hashCode();
        }

        // If both parts are null or their hashes sum to zero, this falls back to the superclass
        // hash.
        if (code == 0) {
            return super.hashCode();
        }

        return code;
    }

    @ClassType
    @Override
    public int getClassId() {
        return ClassType.ATTACHMENTS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: the list first, then the physical web
        // attachment.
        dest.writeTypedList(this.proximityAttachments);
        dest.writeParcelable(this.physicalWeb, flags);
    }

    protected Attachments(Parcel in) {
        // Reads in the same order that writeToParcel writes. Reordering either side corrupts
        // unparcelling.
        this.proximityAttachments = in.createTypedArrayList(ProximityAttachment.CREATOR);
        this.physicalWeb = in.readParcelable(PhysicalWeb.class.getClassLoader());
    }

    public static final Creator<Attachments> CREATOR = new Creator<Attachments>() {
        @Override
        public Attachments createFromParcel(Parcel source) {
            return new Attachments(source);
        }

        @Override
        public Attachments[] newArray(int size) {
            return new Attachments[size];
        }
    };
}
