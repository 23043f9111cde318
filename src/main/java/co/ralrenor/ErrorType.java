/*
 * Source-retained IntDef that limits values annotated with ErrorType to these six constants. NONE
 * (0) means no error, and shouldStart compares against it.
 */
package co.ralrenor;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({ErrorType.NO_INTERNET, ErrorType.NO_LOCATION, ErrorType.NO_BLUETOOTH, ErrorType.NO_LOCATION_PERMISSION, ErrorType.NONE, ErrorType.SOCKET_ERROR})
public @interface ErrorType {
    int NONE = 0;
    int NO_INTERNET = 1;
    int NO_LOCATION = 2;
    int NO_BLUETOOTH = 3;
    int NO_LOCATION_PERMISSION = 4;
    int SOCKET_ERROR = 5;
}
