package co.ralrenor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * An attachment of a beacon that can be shown to the user as a notification with a link:
 * a {@link ProximityAttachment} or the beacon's {@link PhysicalWeb} attachment.
 */
@SuppressWarnings("unused")
public abstract class BeaconAttachment extends RalreNorModel implements Parcelable {

    @SerializedName("title")
    @Expose
    String title;
    @SerializedName("description")
    @Expose
    String description;
    @SerializedName("iconURL")
    @Expose
    String iconURL;

    BeaconAttachment() {
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getIconURL() {
        return iconURL;
    }

    void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public abstract String getUrl();

    abstract void setUrl(String url);

    /**
     * Gets whether the attachment is actively being advertised.
     */
    public abstract boolean isActive();

    abstract void setActive(Boolean active);

    /**
     * One value for what a notification of this attachment shows, so that the same notification
     * is recognised again.
     */
    public int notificationHashCode() {
        return Arrays.hashCode(new Object[]{getUrl(), getTitle(), getDescription()});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after these, in the order their Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.iconURL);
        dest.writeString(getUrl());
    }

    protected BeaconAttachment(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.iconURL = in.readString();
        setUrl(in.readString());
    }
}
