package co.ralrenor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import co.ralrenor.utils.Util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * Represents a single, available track proximity beacon attachment, which can be used to
 * send a beacon-triggered notification to the user's device with an associated web
 * resource.
 */
@SuppressWarnings("unused")
public class ProximityAttachment extends BeaconAttachment implements Parcelable {

    @SerializedName("attachmentName")
    @Expose
    private String attachmentName;
    @SerializedName("namespacedType")
    @Expose
    private String namespacedType;
    /**
     * Kept as a string; getCreatedAt parses it with Util.IsoToDate.
     */
    @SerializedName("creationTimeMs")
    @Expose
    private String creationTimeMs;
    /**
     * Attachments.getProximityApiAttachment compares this without regard to case. A null language
     * never matches.
     */
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("bannerType")
    @Expose
    private Integer bannerType;
    @SerializedName("bannerImageURL")
    @Expose
    private String bannerImageURL;
    @SerializedName("url")
    @Expose
    private String url;

    ProximityAttachment() {
    }

    String getAttachmentName() {
        return attachmentName;
    }

    void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    String getNamespacedType() {
        return namespacedType;
    }

    void setNamespacedType(String namespacedType) {
        this.namespacedType = namespacedType;
    }

    String getCreationTimeMs() {
        return creationTimeMs;
    }

    void setCreationTimeMs(String creationTimeMs) {
        this.creationTimeMs = creationTimeMs;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    void setDescription(String description) {
        this.description = description;
    }

    public String getLanguage() {
        return language;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getIconURL() {
        return iconURL;
    }

    @Override
    void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    /**
     * Gets whether the attachment is actively being advertised.
     * @return {@code true} if the attachment is active, {@code false} otherwise.
     */
    @Override
    public boolean isActive() {
        // Always true, so isUsable depends only on the title and URL.
        return true;
    }

    /**
     * Has no effect; isActive stays true whatever value is passed.
     */
    @Override
    void setActive(Boolean active) {
   }

    /**
     * Gets the date this attachment was created.
     * @return The created at date of this attachment.
     */
    public Date getCreatedAt(){
        return Util.IsoToDate(this.getCreationTimeMs());
    }

    /**
     * Gets the preferred banner type for the attachment.
     * @return An integer corresponding to one of the three defined constants in {@link
     * BannerType}, or {@link BannerType#BANNER_TYPE_PORTRAIT} if no valid banner type
     * definition exists.
     */
    @BannerType
    public int getBannerType() {
        // A null banner type falls back to portrait (1). A stored number outside the defined
        // constants is returned unchanged.
        return bannerType != null ? bannerType : BannerType.BANNER_TYPE_PORTRAIT;
    }

    void setBannerType(Integer bannerType) {
        this.bannerType = bannerType;
    }

    public String getBannerImageURL() {
        return bannerImageURL;
    }

    void setBannerImageURL(String bannerImageURL) {
        this.bannerImageURL = bannerImageURL;
    }

    /**
     * Gets whether the attachment supports properties necessary for launching a URL.
     *
     * @return True if the attachment is usable; otherwise false.
     */
    public boolean isUsable() {
        // Requires both a title and a URL. When this is false,
        // NearBeacon.getBestAvailableAttachment falls back to an active physical web attachment.
        return getTitle() != null && getUrl() != null && isActive();
    }

    /**
     * Annotation describing the various formats a banner image URL can be generated for.
     */
    @IntDef({BannerType.BANNER_TYPE_PORTRAIT, BannerType.BANNER_TYPE_LANDSCAPE, BannerType.BANNER_TYPE_NONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BannerType {
        // Portrait also serves as the default when no banner type is set.
        int BANNER_TYPE_PORTRAIT = 1;
        int BANNER_TYPE_LANDSCAPE = 2;
        int BANNER_TYPE_NONE = 3;
    }

    protected ProximityAttachment(Parcel in) {
        // The superclass data is read first, matching writeToParcel, which writes the superclass
        // data first.
        super(in);
        this.attachmentName = in.readString();
        this.namespacedType = in.readString();
        this.creationTimeMs = in.readString();
        this.language = in.readString();
        // A presence byte of 0 means no int follows and the banner type stays null.
        if (in.readByte() == 0) {
            this.bannerType = null;
        } else {
            this.bannerType = in.readInt();
        }
        this.bannerImageURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must come before this class's fields, because the Parcel constructor calls super(in)
        // first.
        super.writeToParcel(dest, flags);
        dest.writeString(this.attachmentName);
        dest.writeString(this.namespacedType);
        dest.writeString(this.creationTimeMs);
        dest.writeString(this.language);
        if (this.bannerType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.bannerType);
        }
        dest.writeString(this.bannerImageURL);
    }

    @ClassType
    @Override
    public int getClassId() {
        return ClassType.PROXIMITY_ATTACHMENT;
    }


    public static final Creator<ProximityAttachment> CREATOR = new Creator<ProximityAttachment>() {
        @Override
        public ProximityAttachment createFromParcel(Parcel source) {
            return new ProximityAttachment(source);
        }

        @Override
        public ProximityAttachment[] newArray(int size) {
            return new ProximityAttachment[size];
        }
    };
}
