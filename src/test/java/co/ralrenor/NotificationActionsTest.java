/*
 * Checks, under Robolectric, the notifications the SDK's NotificationManager posts for a beacon.
 * show parses a beacon from JSON, posts it through showNotification, and waits until the shadow
 * system service holds it under the beacon's hashCode. The tests then read the intents saved
 * behind contentIntent and deleteIntent, and the static notificationsMap, which setUp empties
 * before each test. One test swaps in the AppNotifications subclass through manifest meta-data,
 * and another checks that clearNotificationCache empties a preference file.
 */
package co.ralrenor;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.ralrenor.models.NearBeacon;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.ralrenor.TestSupport.BOOKS;
import static co.ralrenor.TestSupport.CAFE;
import static co.ralrenor.TestSupport.app;
import static co.ralrenor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    /**
     * Gson's fromJson accepts these single-quoted names and strings. CAFE_JSON carries a
     * proximityAPI list with a language, while BOOKS_JSON carries a physicalWeb object marked
     * active, so the two cover different attachment shapes.
     */
    static final String CAFE_JSON = "{'eddystoneUID':'" + CAFE + "','attachments':{'proximityAPI':[{'language':'en',"
            + "'title':'Corner Cafe','url':'https://example.com/cafe/menu'}]}}";
    static final String BOOKS_JSON = "{'eddystoneUID':'" + BOOKS + "','attachments':{'physicalWeb':{"
            + "'title':'Book Corner','url':'https://example.com/books','active':true}}}";

    /**
     * An app's own notification intents, named by its manifest meta-data.
     */
    public static class AppNotifications extends NotificationManager {
        public AppNotifications(Context context) {
            super(context);
        }

        @Override
        public Intent getAppIntent(Context context) {
            // The tap on the summary notification is expected to carry this action.
            return new Intent("app.OPEN_LIST");
        }

        @Override
        public Intent getBeaconIntent(Context context, NearBeacon beacon) {
            // The uid extra lets the test match the tapped notification to CAFE.
            return new Intent("app.OPEN_BEACON").putExtra("uid", beacon.getEddystoneUID());
        }
    }

    @Before
    public void setUp() {
        // notificationsMap is static, so it outlives a test; without clearing it, beacons shown in
        // one test would still be in the next one's summary.
        NotificationManager.notificationsMap.clear();
    }

    /**
     * Posts the beacon's notification as the background service does, and returns it.
     */
    private static Notification show(String json) throws Exception {
        NearBeacon beacon = new Gson().fromJson(json, NearBeacon.class);
        new NotificationManager(app()).showNotification(beacon, beacon.getBestAvailableAttachment(app()));
        android.app.NotificationManager system = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting may finish off the calling thread, so await drives the main looper until the
        // shadow manager holds a notification under the beacon's hashCode, the id the test looks
        // up.
        await(() -> shadowOf(system).getNotification(beacon.hashCode()) != null);
        return shadowOf(system).getNotification(beacon.hashCode());
    }

    @Test
    public void tapOpensTheUrlAndDismissDropsTheBeaconFromTheSummary() throws Exception {
        Notification cafe = show(CAFE_JSON);
        show(BOOKS_JSON);
        // getSavedIntent gives the Intent the PendingIntent was built from, without firing it.
        Intent tap = shadowOf(cafe.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // The expected data is the attachment's URL with an app query parameter appended, so the
        // test pins that suffix as well.
        assertEquals("https://example.com/cafe/menu?app=com.mobstac.nearby", tap.getDataString());

        cafe.deleteIntent.send();
        // Sending the delete intent only queues its delivery; idling the main looper runs it,
        // after which CAFE alone should be gone from notificationsMap.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NotificationManager.notificationsMap.containsKey(CAFE));
        assertTrue(NotificationManager.notificationsMap.containsKey(BOOKS));
    }

    @Test
    public void anAppSubclassNamedInTheManifestGivesTheIntents() throws Exception {
        // The value starts with a dot, so it is expected to resolve against the package to the
        // nested class's binary name, with the dollar sign.
        TestSupport.metaData("co.ralrenor.notification_util", ".NotificationActionsTest$AppNotifications");
        Notification cafe = show(CAFE_JSON);
        Intent tap = shadowOf(cafe.contentIntent).getSavedIntent();
        assertEquals("app.OPEN_BEACON", tap.getAction());
        assertEquals(CAFE, tap.getStringExtra("uid"));

        android.app.NotificationManager system = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the summary notification under id 11001, and its tap should take the
        // subclass's getAppIntent action.
        Notification summary = shadowOf(system).getNotification(11001);
        assertNotNull(summary);
        assertEquals("app.OPEN_LIST", shadowOf(summary.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void clearNotificationCacheForgetsWhatWasShown() throws Exception {
        RalreNor ralreNor = TestSupport.authenticatedRalreNor();
        // Mode 0 is Context.MODE_PRIVATE, and this entry is what clearNotificationCache must
        // remove.
        app().getSharedPreferences("last_notification_group", 0).edit().putInt("12345", 1).commit();
        ralreNor.clearNotificationCache();
        assertTrue(app().getSharedPreferences("last_notification_group", 0).getAll().isEmpty());
    }
}
