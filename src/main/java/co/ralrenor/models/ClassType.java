package co.ralrenor.models;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation used internally by the RalreNor SDK for serialization purposes.
 *
 * You should not inherit from this annotation or construct your
 * own classes using an annotation with this interface.
 * @hide
 */
@IntDef({ClassType.NEAR_BEACON,
        ClassType.BEACON_ATTACHMENT,
        ClassType.PHYSICAL_WEB,
        ClassType.PROXIMITY_ATTACHMENT,
        ClassType.BUSINESS,
        ClassType.ATTACHMENTS,
        ClassType.RANGED_BEACONS})
@Retention(RetentionPolicy.SOURCE)
public @interface ClassType {
    // LEGACY is the only constant not listed in @IntDef, so lint flags it wherever a @ClassType
    // value is expected.
    int LEGACY = -1;
    // Each model's getClassId returns one of these tags.
    int NEAR_BEACON = 704;
    int BEACON_ATTACHMENT = 702;
    int PHYSICAL_WEB = 705;
    int PROXIMITY_ATTACHMENT = 706;
    int ATTACHMENTS = 701;
    int BUSINESS = 703;
    int RANGED_BEACONS = 707;
}
