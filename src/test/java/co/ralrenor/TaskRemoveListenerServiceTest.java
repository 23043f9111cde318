/*
 * Checks that removing the app's task makes TaskRemoveListenerService schedule a one-shot
 * elapsed-realtime alarm that restarts the service one second later. The alarm and its
 * PendingIntent are read through Robolectric shadows.
 */
package co.ralrenor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import static co.ralrenor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskRemoveListenerServiceTest {

    @Test
    public void removingTheTaskSetsAOneShotRestartAboutASecondAhead() {
        TaskRemoveListenerService service = Robolectric.buildService(TaskRemoveListenerService.class).create().get();
        // Robolectric's clock does not move unless the looper is advanced, so the time read before
        // onTaskRemoved gives the exact trigger time, now + 1000.
        long now = SystemClock.elapsedRealtime();
        service.onTaskRemoved(new Intent());

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // It is expected to be ELAPSED_REALTIME, not the wakeup variant, so the restart waits for
        // the device to be awake.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(now + 1000, alarm.getTriggerAtMs());
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        assertTrue(restart.isServiceIntent());
        // FLAG_ONE_SHOT means the PendingIntent can be used only once.
        assertTrue((restart.getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0);
        assertEquals(TaskRemoveListenerService.class.getName(), restart.getSavedIntent().getComponent().getClassName());
    }
}
