/*
 * Holds a beacon's physical web link, which Gson fills from the "url" and "active" keys, and
 * carries it across a Parcel. writeToParcel first lets the superclass write the title,
 * description, icon URL and getUrl(), then appends the active flag. The Parcel constructor reads
 * the same fields back in the same order, and super(in) hands the URL to setUrl before the flag is
 * read.
 */
package co.ralrenor.models;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The physical web attachment of a beacon: the link it advertises, with its title and
 * description, and whether it is active.
 */
@SuppressWarnings("unused")
public class PhysicalWeb extends BeaconAttachment {

    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("active")
    @Expose
    private Boolean active;

    PhysicalWeb() {
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    void setUrl(String url) {
        this.url = url;
    }

    /**
     * A missing flag counts as inactive.
     */
    @Override
    public boolean isActive() {
        return active != null && active;
    }

    @Override
    void setActive(Boolean active) {
        this.active = active;
    }

    @ClassType
    @Override
    public int getClassId() {
        return ClassType.PHYSICAL_WEB;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue also records a null, so a flag that Gson never set is still null after
        // unparcelling, and isActive still reports false.
        dest.writeValue(this.active);
    }

    protected PhysicalWeb(Parcel in) {
        super(in);
        this.active = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Parcelable needs this field to rebuild PhysicalWeb objects, for example from an Intent
     * extra.
     */
    public static final Creator<PhysicalWeb> CREATOR = new Creator<PhysicalWeb>() {
        @Override
        public PhysicalWeb createFromParcel(Parcel source) {
            return new PhysicalWeb(source);
        }

        @Override
        public PhysicalWeb[] newArray(int size) {
            return new PhysicalWeb[size];
        }
    };
}
