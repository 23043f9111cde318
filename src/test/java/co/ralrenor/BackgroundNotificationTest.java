/*
 * Robolectric tests of background notifications. Enabling them registers a Nearby subscription
 * PendingIntent and a persisted hourly job. A delivery to that subscription starts
 * BackgroundBeaconService, which posts one notification per beacon and a group summary. It records
 * what it showed in the "last_notification_group" preferences, so a second run posts nothing
 * unless notification debug mode is on. Further tests cover when the hourly job starts the service
 * and the static rules shouldStart and shouldNotify.
 */
package co.ralrenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.ralrenor.models.BeaconAttachment;
import co.ralrenor.models.PhysicalWeb;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static co.ralrenor.TestSupport.BOOKS;
import static co.ralrenor.TestSupport.CAFE;
import static co.ralrenor.TestSupport.advertise;
import static co.ralrenor.TestSupport.app;
import static co.ralrenor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest {
    private RalreNor ralreNor;

    @Before
    public void setUp() throws Exception {
        // The job test posts a beacon service only in this false state and none after
        // deviceReady(true), so every test starts from the state in which the service may run.
        TestSupport.deviceReady(false);
        // The map is static, so without this clear, entries from an earlier test would remain in
        // this one.
        co.ralrenor.NotificationManager.notificationsMap.clear();
        ralreNor = TestSupport.authenticatedRalreNor();
    }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns the existing PendingIntent only if one with this
     * request code and an equal intent was created earlier, and null otherwise. Finding it among
     * the subscriptions therefore shows that the SDK subscribed with exactly this intent.
     */
    private static PendingIntent nearbySubscription() {
        return PendingIntent.getBroadcast(app(), 7364, new Intent(app(), NearbyBeaconReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
    }

    /**
     * The background service that was asked to start since the last call, if any.
     */
    private static Intent startedBeaconService() {
        Intent intent;
        // Each getNextStartedService call removes an intent from the shadow's queue. Intents for
        // other services are dropped here, and a second call returns null unless the service was
        // started again.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(BackgroundBeaconService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The beacon notifications and their summary, without the scanning service's own.
     */
    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.getChannelId().equals("notify.nearby.beacons")) {
                posted.add(notification);
            }
        }
        return posted;
    }

    /**
     * Runs the background service as the system would, while the two beacons advertise.
     */
    private static void runBeaconService(Intent intent, int notifications) throws Exception {
        ServiceController<BackgroundBeaconService> controller = Robolectric.buildService(BackgroundBeaconService.class, intent);
        // create() and then startCommand with flags 0 and start id 1 run the service the way a
        // system start would.
        controller.create().startCommand(0, 1);
        // Both beacons are advertised again each time the condition is evaluated, so they stay in
        // range while the wait checks whether the service has stopped itself.
        await(() -> {
            advertise(CAFE, "00:11:22:33:44:01", "cafe");
            advertise(BOOKS, "00:11:22:33:44:02", "books");
            return shadowOf(controller.get()).isStoppedBySelf();
        });
        // The count is checked again after settle because waiting alone can pass too early. With
        // notifications = 0 the wait succeeds at once, and only the later assert catches a post
        // that arrives after it.
        await(() -> posted().size() == notifications);
        TestSupport.settle();
        assertEquals(notifications, posted().size());
        // Destroying the service lets the next run build a fresh instance with the same intent.
        controller.destroy();
    }

    @Test
    public void enablingSubscribesNearbyAndSchedulesTheHourlyJob() {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ralreNor.enableBackgroundNotifications(true);
        assertTrue(ralreNor.isBackgroundNotificationEnabled());
        assertTrue(MessagesClient.getSubscriptions().containsKey(nearbySubscription()));
        // The job id must match the one the SDK schedules. The job must repeat every hour
        // (3,600,000 ms) and persist across reboots.
        JobInfo job = scheduler.getPendingJob(3941);
        assertNotNull(job);
        assertEquals(TimeUnit.HOURS.toMillis(1), job.getIntervalMillis());
        assertTrue(job.isPersisted());

        // Disabling must undo both steps: no subscription and no pending job.
        ralreNor.enableBackgroundNotifications(false);
        assertFalse(ralreNor.isBackgroundNotificationEnabled());
        assertFalse(MessagesClient.getSubscriptions().containsKey(nearbySubscription()));
        assertNull(scheduler.getPendingJob(3941));
    }

    @Test
    public void nearbyDeliveryPostsOneNotificationPerBeaconAndTheSummary() throws Exception {
        ralreNor.enableBackgroundNotifications(true);
        // Firing the PendingIntent delivers the broadcast as Nearby would. Idling the main looper
        // lets NearbyBeaconReceiver handle it before the test looks for the started service.
        nearbySubscription().send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = startedBeaconService();
        assertNotNull("BackgroundBeaconService not started", intent);

        // Three notifications: one each for the cafe and the bookshop, plus the group summary.
        runBeaconService(intent, 3);
        List<String> titles = new ArrayList<>();
        Notification summary = null;
        for (Notification notification : posted()) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                summary = notification;
            } else {
                titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
            }
        }
        assertTrue(titles.contains("Corner Cafe") && titles.contains("Book Corner"));
        assertNotNull(summary);
        assertEquals("Nearby links", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 links nearby", summary.extras.getString(Notification.EXTRA_SUB_TEXT));
        // One entry for each beacon that was shown (two), and none for the summary.
        assertEquals(2, app().getSharedPreferences("last_notification_group", 0).getAll().size());
        assertTrue(new File(app().getExternalFilesDir(null), "lastNotificationLog.txt").exists());

        // The same attachments are not shown again, unless debug mode is on
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll clears the status bar but not the preferences, so the rerun finds both
        // attachments already recorded and posts 0. With debug mode on, the third run posts all 3
        // again.
        runBeaconService(intent, 0);
        ralreNor.enableNotificationDebugMode(true);
        runBeaconService(intent, 3);
    }

    @Test
    public void theHourlyJobStartsTheServiceOnlyWithTheAppInTheBackground() {
        ralreNor.enableBackgroundNotifications(true);
        BackgroundJobService job = Robolectric.buildService(BackgroundJobService.class).create().get();
        // Returning false tells JobScheduler that no work is still running for this job; the job
        // still has to start the service. A null JobParameters is enough here.
        assertFalse("the service carries the work on, so the job is done", job.onStartJob(null));
        assertNotNull(startedBeaconService());

        TestSupport.deviceReady(true);
        job.onStartJob(null);
        assertNull(startedBeaconService());
    }

    @Test
    public void shouldStartNeedsTheFlagATokenNoErrorAndTheBackground() {
        // A fresh preferences file: shouldStart reads the "background_notifications_enabled" flag
        // and the "bstac_org_token" token from it. Its other arguments are the error, a boolean
        // that must be true (the test name ties it to being in the background), and a last boolean
        // that lifts the flag and token rules.
        SharedPreferences sp = app().getSharedPreferences("test_rules", 0);
        assertFalse(BackgroundBeaconService.shouldStart(sp, ErrorType.NONE, true, false));
        sp.edit().putBoolean("background_notifications_enabled", true).commit();
        assertFalse("no token", BackgroundBeaconService.shouldStart(sp, ErrorType.NONE, true, false));
        // With the last argument true, even an empty preferences file is enough, as long as there
        // is no error and the third argument is true.
        assertTrue("the maker's app needs neither", BackgroundBeaconService.shouldStart(
                app().getSharedPreferences("empty", 0), ErrorType.NONE, true, true));
        sp.edit().putString("bstac_org_token", "t").commit();
        assertTrue(BackgroundBeaconService.shouldStart(sp, ErrorType.NONE, true, false));
        // Once the flag and token are set, either an error or a false third argument is still
        // enough to refuse.
        assertFalse(BackgroundBeaconService.shouldStart(sp, ErrorType.NO_LOCATION, true, false));
        assertFalse(BackgroundBeaconService.shouldStart(sp, ErrorType.NONE, false, false));
    }

    @Test
    public void shouldNotifyWhatWasNotShownOrHasNothingToShow() {
        SharedPreferences shown = app().getSharedPreferences("last_notification_group", 0);
        Gson gson = new Gson();
        // Gson's fromJson parses leniently, so the single-quoted JSON is accepted.
        BeaconAttachment cafe = gson.fromJson("{'url':'https://example.com/cafe','title':'Cafe'}", PhysicalWeb.class);
        BeaconAttachment renamed = gson.fromJson("{'url':'https://example.com/cafe','title':'Bistro'}", PhysicalWeb.class);
        // The key is the text of notificationHashCode(), the hash of URL, title and description.
        // The renamed attachment differs only in its title, so it gets another key and counts as
        // another notification.
        shown.edit().putInt(String.valueOf(cafe.notificationHashCode()), 1).commit();

        assertFalse(BackgroundBeaconService.shouldNotify(shown, cafe));
        assertTrue("another text is another notification", BackgroundBeaconService.shouldNotify(shown, renamed));
        assertTrue(BackgroundBeaconService.shouldNotify(shown, null));
        // A null attachment and an attachment without a URL both pass.
        assertTrue(BackgroundBeaconService.shouldNotify(shown, gson.fromJson("{'title':'Cafe'}", PhysicalWeb.class)));
    }
}
