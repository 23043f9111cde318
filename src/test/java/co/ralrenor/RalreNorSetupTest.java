/*
 * Checks how RalreNor.Builder sets up and authenticates against the backend replacement, which
 * setUp starts once and points the SDK at through system properties. One test expects a first
 * build to store an org token, register two notification channels and start
 * TaskRemoveListenerService, and a later build to keep that token. Another drives auth to a 403
 * and to an unreachable port, reading each failure through a RecordingListener. The last test
 * checks what the Builder refuses.
 */
package co.ralrenor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.ralrenor.TestSupport.app;
import static co.ralrenor.TestSupport.await;
import static co.ralrenor.TestSupport.credentials;
import static co.ralrenor.TestSupport.storedToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RalreNorSetupTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    @Test
    public void buildAuthenticatesOnceAndStoresTheOrgToken() throws Exception {
        TestSupport.authenticatedRalreNor();
        String token = storedToken();
        android.app.NotificationManager notifications = app().getSystemService(android.app.NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("notify.nearby.beacons"));
        assertNotNull(notifications.getNotificationChannel("notify.nearby.beacons.scan"));
        // getNextStartedService pops the service start that the build made.
        assertEquals(TaskRemoveListenerService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // A later instance finds the token and does not ask again
        new RalreNor.Builder(app()).build();
        // settle gives the second build time to finish any auth it might start. The backend hands
        // out a fresh token on each successful auth, so an unchanged token shows that none was
        // asked for.
        TestSupport.settle();
        assertEquals(token, storedToken());
    }

    @Test
    public void refusedOrUnreachedAuthReachesTheListener() throws Exception {
        // The backend answers 403 to a key paired with an organization it doesn't list for that
        // key, and the test expects that answer for organization 202.
        credentials(TestSupport.KEY, 202);
        TestSupport.deviceReady(true);
        RalreNor ralreNor = new RalreNor.Builder(app()).build();
        final List<RalreNorException> errors = new ArrayList<>();
        ralreNor.startScanning(new RecordingListener(errors));
        await(() -> !errors.isEmpty());
        // The HTTP status reaches the listener as the exception's error code.
        assertEquals(403, errors.get(0).getErrorCode());
        ralreNor.stopScanning();

        // No backend answers at all
        String apiUrl = System.getProperty("co.ralrenor.api_url");
        // Swapping the port for 1 keeps the URL well formed but points it where the test expects
        // no server, so the auth call fails to connect instead of getting a status.
        System.setProperty("co.ralrenor.api_url", apiUrl.replace(":" + URI.create(apiUrl).getPort(), ":1"));
        try {
            credentials(TestSupport.KEY, 101);
            ralreNor = new RalreNor.Builder(app()).build();
            final List<RalreNorException> failures = new ArrayList<>();
            ralreNor.startScanning(new RecordingListener(failures));
            await(() -> !failures.isEmpty());
            assertTrue(failures.get(0).getMessage().startsWith("Authentication failed: "));
            ralreNor.stopScanning();
        } finally {
            // The property is process-wide and later tests reuse the backend, so it is restored
            // even when an assertion fails.
            System.setProperty("co.ralrenor.api_url", apiUrl);
        }
    }

    @Test
    public void buildRefusesMissingKeyAndLongInterval() {
        try {
            new RalreNor.Builder(app()).build();
            fail("built without a developer key");
        } catch (RalreNorException expected) {
            // With no credentials set, the build throws and names the missing meta-data key in its
            // message.
            assertTrue(expected.getMessage().contains("co.ralrenor.api_key"));
        }
        try {
            // The interval is in seconds: 16 is refused and 15 is accepted, and
            // setCallBackInterval returns the same builder for chaining.
            new RalreNor.Builder(app()).setCallBackInterval(16);
            fail("took an interval of 16 s");
        } catch (RalreNorException expected) {
            assertNotNull(expected.getMessage());
        }
        RalreNor.Builder builder = new RalreNor.Builder(app());
        assertSame(builder, builder.setCallBackInterval(15));
    }
}
