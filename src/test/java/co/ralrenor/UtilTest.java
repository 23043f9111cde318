/*
 * Checks Util's helpers under Robolectric: the order of getError's device checks, reading manifest
 * meta-data as text, ISO date parsing and the browser intent. Each test sets shadow system state
 * first and then asserts on the helper's result, so the order of the setup lines decides which
 * case is hit.
 */
package co.ralrenor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import co.ralrenor.utils.Util;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.ralrenor.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void getErrorReportsTheFirstProblemInOrder() {
        // Every check starts out failing, with both location providers off, no active network and
        // Bluetooth disabled. Fixing one cause at a time exposes the next, so the expected order
        // is Bluetooth, location permission, location, then internet.
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(ErrorType.NO_BLUETOOTH, Util.getError(app()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(ErrorType.NO_LOCATION_PERMISSION, Util.getError(app()));
        // Coarse location alone is enough to pass the permission check.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(ErrorType.NO_LOCATION, Util.getError(app()));
        // The network provider alone is enough for location to count as on.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(ErrorType.NO_INTERNET, Util.getError(app()));
    }

    @Test
    public void manifestMetaDataComesBackAsTextInKeyOrder() {
        TestSupport.credentials("key", 101);
        // A key that is absent comes back as null in its place, and the int organization id comes
        // back as its decimal text.
        assertArrayEquals(new String[]{"101", null, "key"},
                Util.getManifestMetaData(app(), "co.ralrenor.organization_id", "absent", "co.ralrenor.api_key"));
        TestSupport.metaData("co.ralrenor.organization_id", "not a number");
        // An organization id that isn't a number gives a token with no organizations rather than
        // an exception.
        assertTrue(Util.getTokenFromManifest(app()).getOrganizations().isEmpty());
    }

    @Test
    public void isoDatesAreReadAsUtc() {
        // The Z suffix is read as UTC: 1577836800000 ms at the start of 2020, plus one day, 3 h, 4
        // min and 5.678 s, gives 1577934245678.
        assertEquals(1577934245678L, Util.IsoToDate("2020-01-02T03:04:05.678Z").getTime());
        // Text in another format, and null, give null instead of throwing.
        assertNull(Util.IsoToDate("2 January 2020"));
        assertNull(Util.IsoToDate(null));
    }

    @Test
    public void browserIntentPrefersChrome() {
        // With no browser package installed the intent names no package. Once the test installs
        // one, the intent names it and keeps the URL as its data.
        assertNull(Util.getChromeTabIntent(app(), "https://example.com", false).getPackage());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app().getPackageManager()).installPackage(chrome);
        assertEquals("com.android.chrome", Util.getChromeTabIntent(app(), "https://example.com", false).getPackage());
        assertEquals("https://example.com", Util.getChromeTabIntent(app(), "https://example.com", false).getDataString());
    }
}
