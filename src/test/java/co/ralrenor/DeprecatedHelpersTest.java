/*
 * Robolectric tests of the older notification helpers. NotificationUtil posts a beacon's
 * notification under the beacon's hashCode, together with a group summary. Each delete intent
 * names its beacon, and the content intent opens the link. NotificationUtilV2 builds its content
 * intents through the subclass named in the manifest meta-data, and it refuses a URL it has
 * already recorded. NotificationLoggerUtil writes a header once and then appends one line per
 * message.
 */
package co.ralrenor;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import co.ralrenor.utils.NotificationUtil;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.ralrenor.TestSupport.app;
import static co.ralrenor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeprecatedHelpersTest {
    private final Gson gson = new Gson();

    /**
     * An app's own intents for the deprecated helper, named by its manifest meta-data.
     */
    public static class AppMessages extends NotificationUtilV2 {
        public AppMessages(Context context) {
            super(context);
        }

        /**
         * The "url" extra is read back from the content intent, which proves that the helper used
         * this override rather than its own intent.
         */
        @Override
        public Intent getBeaconIntent(Context context, NearbyMessage nearbyMessage) {
            return new Intent("app.OPEN_MESSAGE").putExtra("url", nearbyMessage.getUrl());
        }
    }

    /**
     * The delete intent's "notification_deleted_id" extra names what was dismissed. It holds the
     * Eddystone UID for NotificationUtil and the URL for NotificationUtilV2.
     */
    private static String deletedId(Notification notification) {
        return shadowOf(notification.deleteIntent).getSavedIntent().getStringExtra("notification_deleted_id");
    }

    private static List<Notification> posted() {
        android.app.NotificationManager manager = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void notificationUtilPostsTheBeaconAndTheSummary() throws Exception {
        // eddystoneUID and eddystoneInstance are given separately, and the nested physicalWeb uses
        // the key "eddystoneURL" for its link.
        RalreNorBeacon beacon = gson.fromJson("{'eddystoneUID':'" + TestSupport.CAFE + "','eddystoneInstance':'0000000000a1',"
                + "'physicalWeb':{'eddystoneURL':'https://example.com/cafe','title':'Corner Cafe','active':true}}", RalreNorBeacon.class);
        new NotificationUtil(app()).showNotification(beacon);
        await(() -> posted().size() == 2);
        android.app.NotificationManager manager = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The beacon's notification is posted under beacon.hashCode(); the summary always uses id
        // 11001.
        Notification shown = shadowOf(manager).getNotification(beacon.hashCode());
        assertEquals("Corner Cafe", shown.extras.getString(Notification.EXTRA_TITLE));
        // The data is the link with the app query parameter appended, the form
        // Util.getChromeTabIntent builds when addAppParam is true.
        assertEquals("https://example.com/cafe?app=com.mobstac.nearby", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        assertEquals("Nearby links", shadowOf(manager).getNotification(11001).extras.getString(Notification.EXTRA_TITLE));

        // A beacon the backend sent without its instance part; dismissing the first still names the first
        RalreNorBeacon books = gson.fromJson("{'eddystoneUID':'" + TestSupport.BOOKS + "',"
                + "'physicalWeb':{'eddystoneURL':'https://example.com/books','title':'Book Corner','active':true}}", RalreNorBeacon.class);
        new NotificationUtil(app()).showNotification(books);
        await(() -> posted().size() == 3);
        // The first notification's delete intent must still hold the cafe's UID after the bookshop
        // is posted, so the two notifications do not share a single updated delete intent.
        assertEquals(TestSupport.CAFE, deletedId(shown));
        // Without an instance, the deleted id is the UID alone.
        assertEquals(TestSupport.BOOKS, deletedId(shadowOf(manager).getNotification(books.hashCode())));
    }

    @Test
    public void notificationUtilV2ShowsAUrlOnceIn12Hours() throws Exception {
        // The value begins with a dot and names the nested class by its binary name ('$'). The
        // helper then finds AppMessages relative to the app's package.
        TestSupport.metaData("co.ralrenor.notification_util", ".DeprecatedHelpersTest$AppMessages");
        NearbyMessage message = gson.fromJson("{'title':'Book Corner','url':'https://example.com/books'}", NearbyMessage.class);
        NotificationUtilV2 util = new NotificationUtilV2(app());
        // The first call shows the message. The URL then appears as a key in the preferences, two
        // notifications are posted (the message and the summary), and a second call with the same
        // URL returns false.
        assertTrue(util.showNotification(message));
        await(() -> app().getSharedPreferences("last_notification_group", 0).contains("https://example.com/books"));
        assertEquals(2, posted().size());
        assertFalse(util.showNotification(message));

        NearbyMessage cafe = gson.fromJson("{'title':'Corner Cafe','url':'https://example.com/cafe'}", NearbyMessage.class);
        assertTrue(util.showNotification(cafe));
        // A different URL is still shown. Three notifications means two messages plus one summary,
        // so the summary was replaced rather than posted again.
        await(() -> posted().size() == 3);
        android.app.NotificationManager manager = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification books = shadowOf(manager).getNotification(message.hashCode());
        assertEquals("https://example.com/books", deletedId(books));
        assertEquals("https://example.com/books", shadowOf(books.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void notificationLoggerStartsWithAHeaderAndAppends() throws Exception {
        // The logger writes to notificationsLog.txt in the app's external files directory.
        NotificationLoggerUtil logger = new NotificationLoggerUtil(app());
        logger.log(gson.fromJson("{'url':'https://example.com/cafe'}", NearbyMessage.class), true);
        logger.log(gson.fromJson("{'url':'https://example.com/books'}", NearbyMessage.class), false);
        File log = new File(app().getExternalFilesDir(null), "notificationsLog.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The first write starts with two blank lines and the version header. The last assert
        // checks that the header appears only once in both writes, so later writes only append.
        // Passing true logs "Notified - " and the URL; passing false logs "Ignoring repeat
        // notification - " and the URL.
        assertTrue(text.startsWith("\n\nApp version: "));
        assertTrue(text.contains("SDK version: 0.1.10"));
        assertTrue(text.indexOf("Notified - https://example.com/cafe")
                < text.indexOf("Ignoring repeat notification - https://example.com/books"));
        assertEquals(text.indexOf("SDK version"), text.lastIndexOf("SDK version"));
    }
}
