package co.ralrenor.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import co.ralrenor.ErrorType;
import co.ralrenor.RalreNorAuth;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the SDK: manifest meta-data, device state and browser intents.
 */
public class Util {

    /**
     * Values of the app's manifest meta-data in the order of the keys. A missing key gives null;
     * a number, such as the organization id, comes back as its text.
     */
    public static String[] getManifestMetaData(Context context, String... keys) {
        String[] values = new String[keys.length];
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Manifest meta-data: " + e.getMessage());
        }
        if (metaData != null) {
            for (int i = 0; i < keys.length; i++) {
                Object value = metaData.get(keys[i]);
                values[i] = value == null ? null : String.valueOf(value);
            }
        }
        return values;
    }

    /**
     * The developer key and organization from the manifest, or null without a key. An id that is
     * missing or not a number becomes 0, which RalreNorAuth leaves out.
     */
    public static RalreNorAuth getTokenFromManifest(Context context) {
        String[] values = getManifestMetaData(context, Constants.API_TOKEN_KEY, Constants.API_ORG_ID);
        if (values[0] == null) {
            return null;
        }
        int organization = 0;
        try {
            organization = Integer.parseInt(values[1]);
        } catch (NumberFormatException e) {
            Logger.error("Organization id is not a number: " + values[1]);
        }
        return new RalreNorAuth(values[0], organization);
    }

    /**
     * The first problem that keeps scanning from working, in this order: Bluetooth, location
     * permission, location services, network.
     */
    @ErrorType
    public static int getError(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return ErrorType.NO_BLUETOOTH;
        }
        if (!hasLocationPermission(context)) {
            return ErrorType.NO_LOCATION_PERMISSION;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return ErrorType.NO_LOCATION;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return ErrorType.NO_INTERNET;
        }
        return ErrorType.NONE;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True unless this process is listed as running in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPrintableDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * True when the host app is the maker's own app.
     */
    public static boolean isRalreNor(Context context) {
        return Constants.URL_PARAM_VALUE.equals(context.getPackageName());
    }

    /**
     * Replaces the file of that name in the app's external files directory with the text.
     */
    public static void saveLogToDisk(Context context, String fileName, String text) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            Logger.error("Log not saved: no external files directory");
            return;
        }
        try (FileWriter writer = new FileWriter(new File(dir, fileName), false)) {
            writer.write(text);
        } catch (IOException e) {
            Logger.error("Log not saved: " + e.getMessage());
        }
    }

    /**
     * Parses a date written in {@link Constants#ISO8601_DATE_FORMAT}, in UTC. Null when the text
     * is null or not such a date.
     */
    public static Date IsoToDate(String date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(Constants.ISO8601_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * An intent that views the URL, in Chrome when it is installed, and that may be started from
     * outside an activity (a notification, a service).
     *
     * @param addAppParam adds the query parameter {@link Constants#URL_PARAM_KEY}
     */
    public static Intent getChromeTabIntent(Context context, String url, boolean addAppParam) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (addAppParam) {
            uri.appendQueryParameter(Constants.URL_PARAM_KEY, Constants.URL_PARAM_VALUE);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.getPackageManager().getPackageInfo(Constants.CHROME_PACKAGE, 0);
            intent.setPackage(Constants.CHROME_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            // Any browser may open it
        }
        return intent;
    }

    /**
     * Opens the URL, with the given query parameters added, as {@link #getChromeTabIntent} does.
     */
    public static void startChromeTabs(Context context, String url, boolean addAppParam, HashMap<String, String> params) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                uri.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        context.startActivity(getChromeTabIntent(context, uri.build().toString(), addAppParam));
    }
}
