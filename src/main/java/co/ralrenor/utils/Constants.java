/*
 * Shared keys, message texts, URLs and format strings for the library, plus an unmodifiable map
 * from error codes to short messages.
 */
package co.ralrenor.utils;

import co.ralrenor.ErrorType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Constants {
    public static final String API_TOKEN_KEY = "co.ralrenor.api_key";
    public static final String API_ORG_ID = "co.ralrenor.organization_id";
    /**
     * Manifest meta-data key. NotificationUtil appends this key's value to the app's package name
     * and loads the resulting class by reflection.
     */
    public static final String KEY_NOTIFICATION_UTIL = "co.ralrenor.notification_util";

    public static final String PREF_BACKGROUND_ENABLED = "background_notifications_enabled";

    /**
     * The text begins with a literal quote mark. It shows two manifest entries whose names equal
     * API_TOKEN_KEY and API_ORG_ID.
     */
    public static final String EXCEPTION_NO_TOKEN = "\"Developer token is missing. Add it your AndroidManifest.xml as follows\n" +
            "\n" +
            "\t\t\t\t<meta-data android:name=\"co.ralrenor.api_key\"\n" +
            "\t\t\t\tandroid:value=\"MY_DEV_TOKEN\"/>\n" +
            "\n" +
            "\t\t\t\t<meta-data android:name=\"co.ralrenor.organization_id\"\n" +
            "\t\t\t\tandroid:value=\"123\"/>\n";

    /**
     * T and Z are quoted, so with SimpleDateFormat the Z is fixed text and not a zone offset; the
     * zone comes from the formatter's own time zone setting.
     */
    public static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final String RALRENOR_SOCKET_URL = "https://service.example";
    public static final String RALRENOR_HELP_CENTER_URL = "https://docs.example/help";
    public static final String SOCKET_EVENT_BEACON = "notification";
    public static final String SOCKET_EVENT_EXCEPTION = "exception";
    public static final String SOCKET_BEACON_OBSERVED = "observedBeacons";

    public static final String URL_PARAM_KEY = "app";
    public static final String URL_PARAM_VALUE = "com.mobstac.nearby";

    /**
     * JSON template with an empty observedBeacons array, using the same key that
     * SOCKET_BEACON_OBSERVED holds.
     */
    public static final String SOCKET_JSON_STRUCTURE = "{\"observedBeacons\":[],\"ignoreCache\":" +
            "true,\"source\":\"physicalWeb\"}";

    public static final String INTENT_NOTIFICATION_DELETED = "com.mobstac.ralrenor.notification.deleted";
    /**
     * Extra key that NotificationUtil writes into delete intents and NotificationDeleteReceiver
     * reads back.
     */
    public static final String EXTRA_NOTIFICATION_DELETED_ID = "notification_deleted_id";

    public static final String PREFERENCE_LAST_NOTIFICATION_LIST = "last_notification_group";

    public static final String CHROME_PACKAGE = "com.android.chrome";

    /**
     * Keyed by ErrorType codes. get returns null for a code that is not listed, and put throws
     * UnsupportedOperationException because the map is wrapped as unmodifiable.
     */
    public static final Map<Integer, String> errorMessages;
    static {
        Map<Integer, String> messages = new HashMap<>();
        messages.put(ErrorType.NO_BLUETOOTH, "Bluetooth disabled");
        messages.put(ErrorType.NO_INTERNET, "No internet access");
        messages.put(ErrorType.NO_LOCATION, "Location disabled");
        messages.put(ErrorType.NO_LOCATION_PERMISSION, "Location permission denied");
        messages.put(ErrorType.SOCKET_ERROR, "Server error");
        errorMessages = Collections.unmodifiableMap(messages);
    }

    public static final String NEARBY_NAMESPACE = "beaconstac-1043";
    public static final String RALRENOR_PREFS = "ralrenor_preferences";
	
	public static final String PREF_TOKEN = "bstac_org_token";
    public static final String AUTH_HEADER_ORG = "organization";
    public static final String AUTH_HEADER_KEY = "Authorization";
    /**
     * These formats use the positional %1$s, so String.format(AUTH_TOKEN_FORMAT, "abc") gives
     * Token abc.
     */
    public static final String AUTH_TOKEN_FORMAT = "Token %1$s";
    public static final String SOCKET_TOKEN_QUERY_FORMAT = "token=%1$s";
    public static final String SOCKET_DEVICE_ID_QUERY_FORMAT = "deviceId=%1$s";
	
	public static final String PREF_NOTIFICATION_SOUND = "notification_sound_enabled";
    public static final String PREF_NOTIFICATION_VIBRATION = "notification_vibration_enabled";
    public static final String PREF_DEBUG_MODE = "debug_mode_preference";

    public static final String NOTIFICATION_LOG_FILE_NAME = "lastNotificationLog.txt";
}
