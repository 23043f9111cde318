/*
 * Drives scanning end to end under Robolectric. setUp builds an authenticated RalreNor, the tests
 * feed simulated Eddystone advertisements through TestSupport.advertise and poll listeners with
 * await, and tearDown stops the scan. The tests cover found, updated and lost beacons for
 * NearBeaconListener, the Builder's update interval, errors for Bluetooth off and for a refused
 * token, a socket URL that fails to parse, and the deprecated RalreNorListener.
 */
package co.ralrenor;

import android.bluetooth.BluetoothAdapter;

import co.ralrenor.models.NearBeacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.ralrenor.TestSupport.BOOKS;
import static co.ralrenor.TestSupport.CAFE;
import static co.ralrenor.TestSupport.MUSEUM;
import static co.ralrenor.TestSupport.advertise;
import static co.ralrenor.TestSupport.app;
import static co.ralrenor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    private RalreNor ralreNor;

    @Before
    public void setUp() throws Exception {
        ralreNor = TestSupport.authenticatedRalreNor();
    }

    @After
    public void tearDown() {
        // Runs even after a failed assertion, so no scan callback from one test goes on feeding
        // the next.
        ralreNor.stopScanning();
    }

    private static List<String> uids(List<NearBeacon> beacons) {
        List<String> uids = new ArrayList<>();
        // Iterating a copy means the listener can append while this loop runs. For a synchronized
        // list, the copy constructor's toArray call holds the list's lock.
        for (NearBeacon beacon : new ArrayList<>(beacons)) {
            uids.add(beacon.getEddystoneUID());
        }
        return uids;
    }

    @Test
    public void nearBeaconListenerHearsFoundUpdatedAndLostBeacons() throws Exception {
        TestSupport.deviceReady(true);
        // Three beacons advertise, but only two are expected in updates. The backend sends a
        // notification only for beacons registered to the token's organization, and MUSEUM is
        // treated as another organization's beacon.
        advertise(CAFE, "00:11:22:33:44:01", "cafe");
        advertise(BOOKS, "00:11:22:33:44:02", "books");
        advertise(MUSEUM, "00:11:22:33:44:03", "museum");
        RecordingListener listener = new RecordingListener();
        ralreNor.startScanning(listener);
        assertTrue(ralreNor.isScanning());

        // onUpdate replaces current whole, so a size of 2 means one update carried both beacons.
        await(() -> listener.current.size() == 2);
        assertTrue(uids(listener.current).containsAll(Arrays.asList(CAFE, BOOKS)));
        assertTrue(uids(listener.found).containsAll(Arrays.asList(CAFE, BOOKS)));
        assertFalse("another organization's beacon", uids(listener.found).contains(MUSEUM));
        for (NearBeacon beacon : listener.current) {
            // Each attachment URL from the backend is expected to begin with the URL the beacon
            // itself broadcast.
            assertTrue(beacon.getAttachments().getProximityApiAttachment("en").getUrl().startsWith(beacon.getEddystoneURL()));
        }
        assertTrue(listener.errors.isEmpty());

        // The bookshop falls silent while the cafe goes on
        await(() -> {
            // Re-advertising CAFE on every poll, about every half second of device time, keeps it
            // alive while BOOKS is never sent again, so BOOKS alone ages out to onBeaconLost.
            advertise(CAFE, "00:11:22:33:44:01", "cafe");
            return uids(listener.lost).contains(BOOKS);
        });
        await(() -> uids(listener.current).equals(Collections.singletonList(CAFE)));
        assertFalse(uids(listener.lost).contains(CAFE));

        ralreNor.stopScanning();
        assertFalse(ralreNor.isScanning());
        // The shadow scanner should hold no active scan once stopScanning returns.
        assertTrue(TestSupport.radio().getActiveScans().isEmpty());
    }

    @Test
    public void updatesComeAtTheBuildersCallbackInterval() throws Exception {
        TestSupport.deviceReady(true);
        // Four seconds is within the 15 s limit that the Builder enforces.
        ralreNor = new RalreNor.Builder(app()).setCallBackInterval(4).build();
        RecordingListener listener = new RecordingListener();
        ralreNor.startScanning(listener);
        await(() -> {
            advertise(CAFE, "00:11:22:33:44:01", "cafe");
            return listener.updatedAt.size() >= 4;
        });
        for (int i = 1; i < 4; i++) {
            // await advances device time 500 ms per poll, so an update can land one step early or
            // late, and the delta allows 3500 to 4500 ms.
            assertEquals(4000, listener.updatedAt.get(i) - listener.updatedAt.get(i - 1), 500);
        }
    }

    @Test
    public void bluetoothOffReachesOnError() throws Exception {
        TestSupport.deviceReady(true);
        // Bluetooth is switched off after deviceReady turned it on, so startScanning finds it
        // disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RecordingListener listener = new RecordingListener();
        ralreNor.startScanning(listener);
        await(() -> !listener.errors.isEmpty());
        assertEquals(3, listener.errors.get(0).getErrorCode());
        // Then once through the stream, which ends there
        TestSupport.settle();
        // settle waits about a second with no further report, so the count should stay at exactly
        // two.
        assertEquals(2, listener.errors.size());
        assertEquals("Bluetooth is turned off", listener.errors.get(1).getMessage());
    }

    @Test
    public void aSocketUrlThatDoesNotParseLeavesTheScanRunning() throws Exception {
        TestSupport.deviceReady(true);
        String socketUrl = System.getProperty("co.ralrenor.socket_url");
        // The unclosed bracket makes this URL fail to parse, and the test expects updates to keep
        // coming with no error reported.
        System.setProperty("co.ralrenor.socket_url", "http://[not a host");
        try {
            RecordingListener listener = new RecordingListener();
            ralreNor.startScanning(listener);
            await(() -> {
                advertise(CAFE, "00:11:22:33:44:01", "cafe");
                return !listener.updatedAt.isEmpty();
            });
            assertTrue(listener.errors.isEmpty());
        } finally {
            System.setProperty("co.ralrenor.socket_url", socketUrl);
        }
    }

    /**
     * The deprecated listener, keeping what it was told.
     */
    private static class LegacyListener implements RalreNorListener {
        final List<RalreNorBeacon> found = new ArrayList<>();
        final List<RalreNorBeacon> current = new ArrayList<>();
        final List<RalreNorException> errors = new ArrayList<>();

        @Override
        public void onUpdate(ArrayList<RalreNorBeacon> allBeacons) {
            // Clearing before adding keeps only the latest update in current.
            current.clear();
            current.addAll(allBeacons);
        }

        @Override
        public void onBeaconLost(ArrayList<RalreNorBeacon> removed) {
        }

        @Override
        public void onBeaconFound(ArrayList<RalreNorBeacon> added) {
            found.addAll(added);
        }

        @Override
        public void onError(RalreNorException exception) {
            errors.add(exception);
        }
    }

    @Test
    public void ralreNorListenerHearsFoundAndUpdatedBeacons() throws Exception {
        TestSupport.deviceReady(true);
        LegacyListener listener = new LegacyListener();
        ralreNor.startScanning(listener);
        // The cafe goes on advertising through the 5 s default interval
        await(() -> {
            advertise(CAFE, "00:11:22:33:44:01", "cafe");
            return listener.current.size() == 1;
        });
        assertEquals(CAFE, listener.found.get(0).getEddystoneUID());
        // getNotification on the deprecated RalreNorBeacon gives the attachment's title and the
        // URL the beacon broadcast, which is shorter than the attachment's own URL.
        assertEquals("Corner Cafe", listener.current.get(0).getNotification().getTitle());
        assertEquals("https://example.com/cafe", listener.current.get(0).getNotification().getEddystoneURL());
    }

    @Test
    public void aSocketThatRefusesAStaleTokenReachesOnError() throws Exception {
        TestSupport.deviceReady(true);
        // The backend never issued this token, and build reuses a stored token instead of asking
        // again, so the socket connection is refused with an exception event.
        app().getSharedPreferences("ralrenor_preferences", 0).edit().putString("bstac_org_token", "stale").commit();
        ralreNor = new RalreNor.Builder(app()).build();
        LegacyListener listener = new LegacyListener();
        ralreNor.startScanning(listener);
        await(() -> !listener.errors.isEmpty());
        assertEquals("SocketError: Invalid token", listener.errors.get(0).getMessage());

        ralreNor.stopScanning();
        RecordingListener nearBeaconListener = new RecordingListener();
        // The same refusal must reach a NearBeaconListener after a stop and a restart, so both
        // listener kinds are checked on one instance.
        ralreNor.startScanning(nearBeaconListener);
        await(() -> !nearBeaconListener.errors.isEmpty());
        assertEquals("SocketError: Invalid token", nearBeaconListener.errors.get(0).getMessage());
    }
}
