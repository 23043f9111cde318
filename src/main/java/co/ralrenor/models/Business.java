package co.ralrenor.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An object that represents an individual business registered in RalreNor
 * Contains some useful information for looking up multiple beacons registered under one
 * entity
 */
@SuppressWarnings("unused")
public class Business extends RalreNorModel implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("googlePlaceID")
    @Expose
    private String googlePlaceID;
    @SerializedName("iconURL")
    @Expose
    private String iconURL;
    @SerializedName("coverURL")
    @Expose
    private String coverURL;
    /**
     * Holds a hex code without the leading "#", which getColor adds.
     */
    @SerializedName("color")
    @Expose
    private String color;

    Business() {
    }

    /**
     * Used internally to do entity matching.
     * @param id The Google place ID of the business.
     */
    public Business(String id){
        // Only the place ID is set. Because equals compares that field alone, this instance equals
        // any Business with the same place ID.
        this.setGooglePlaceID(id);
    }

    /**
     * Gets the name of the business associated with the beacon, if any.
     *
     * @return A string representing the business name,
     * or {@code null} if a business is not associated with this beacon.
     */
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getGooglePlaceID() {
        return googlePlaceID;
    }

    protected void setGooglePlaceID(String googleId) {
        this.googlePlaceID = googleId;
    }

    public String getIconURL() {
        return this.iconURL;
    }

    void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public String getCoverURL() {
        return this.coverURL;
    }

    void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    String getColorCode() { return color; }

    void setColorCode(String color) { this.color = color; }

    /**
     * Gets the primary color for this business.
     * @return A color int for the business.
     */
    @ColorInt
    public int getColor() {
        // A missing colour falls back to white instead of failing.
        if (color == null) {
            return Color.WHITE;
        }

        try {
            // Adds the "#" prefix, so a stored "FF0000" becomes "#FF0000" for Color.parseColor.
            // Any value that parseColor rejects, such as "XYZ", also gives white.
            String colorCode = String.format("%1$s%2$s", "#", color);
            return Color.parseColor(colorCode);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    @Override
    public int hashCode() {
        // Only the place ID, which equals compares, so an ID-only business hashes like the full
        // one. Without a place ID the hash is 0.
        return getGooglePlaceID() == null ? 0 : getGooglePlaceID().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Business) {
            Business b = (Business) obj;
            // Equal when both objects have a place ID and the IDs match. If either ID is null the
            // business equals only itself.
            if (b.getGooglePlaceID() != null && this.getGooglePlaceID() != null) {
                return b.getGooglePlaceID().equals(this.getGooglePlaceID());
            }
            return b == this;
        }
        return false;
    }

    @ClassType
    @Override
    public int getClassId() {
        return ClassType.BUSINESS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must mirror the Parcel constructor exactly.
        dest.writeString(this.name);
        dest.writeString(this.googlePlaceID);
        dest.writeString(this.iconURL);
        dest.writeString(this.coverURL);
        dest.writeString(this.color);
    }

    protected Business(Parcel in) {
        this.name = in.readString();
        this.googlePlaceID = in.readString();
        this.iconURL = in.readString();
        this.coverURL = in.readString();
        this.color = in.readString();
    }

    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel source) {
            return new Business(source);
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };
}
