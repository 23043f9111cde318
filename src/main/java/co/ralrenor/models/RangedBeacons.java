/*
 * Holds the beacons from one scan as three public lists (all, newly found and lost) and carries
 * them across Android parcels. The constructor copies each given list and keeps an empty one where
 * an argument is null, while writeToParcel and the parcel constructor must use the same list
 * order.
 */
package co.ralrenor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * An object that represents ranged beacons found during a scan period. This is most commonly used
 * to give developers insight into the beacons the system is aware of as determined by the latest
 * satisfactory scan.
 */
public class RangedBeacons extends RalreNorModel implements Parcelable {

    @NonNull
    public ArrayList<NearBeacon> foundBeacons = new ArrayList<>();
    @NonNull
    public ArrayList<NearBeacon> lostBeacons = new ArrayList<>();
    @NonNull
    public ArrayList<NearBeacon> allBeacons = new ArrayList<>();


    public RangedBeacons(ArrayList<NearBeacon> all, ArrayList<NearBeacon> found,
                         ArrayList<NearBeacon> lost) {
        // Each non-null list is copied into a new ArrayList, so later changes to the caller's list
        // do not reach this object, though the beacons themselves are shared.
        if (all != null) {
            this.allBeacons = new ArrayList<>(all);
        }
        if (found != null) {
            this.foundBeacons = new ArrayList<>(found);
        }
        if (lost != null) {
            this.lostBeacons = new ArrayList<>(lost);
        }
    }

    @ClassType
    @Override
    public int getClassId() {
        return ClassType.RANGED_BEACONS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order found, lost, all must match the reads in the parcel constructor; swapping
        // either side would put beacons in the wrong list.
        dest.writeTypedList(foundBeacons);
        dest.writeTypedList(lostBeacons);
        dest.writeTypedList(allBeacons);
    }

    protected RangedBeacons(Parcel in) {
        this.foundBeacons = in.createTypedArrayList(NearBeacon.CREATOR);
        this.lostBeacons = in.createTypedArrayList(NearBeacon.CREATOR);
        this.allBeacons = in.createTypedArrayList(NearBeacon.CREATOR);
    }

    public static final Creator<RangedBeacons> CREATOR = new Creator<RangedBeacons>() {
        @Override
        public RangedBeacons createFromParcel(Parcel source) {
            return new RangedBeacons(source);
        }

        @Override
        public RangedBeacons[] newArray(int size) {
            return new RangedBeacons[size];
        }
    };
}
