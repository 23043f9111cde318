/*
 * Keeps a started service coming back after the user removes the app's task: onTaskRemoved sets an
 * alarm that starts this same service again one second later. start launches it, and binding is
 * not supported.
 */
package co.ralrenor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class TaskRemoveListenerService extends Service {
  public TaskRemoveListenerService() {
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public static final int RESTART_PROCESS_ALARM = 873;
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Context context = getApplicationContext();
    // schedule a restart of this service in 1 second:
    Intent restartServiceIntent = new Intent(context, this.getClass());
    restartServiceIntent.setPackage(getPackageName());
    // FLAG_ONE_SHOT makes the PendingIntent usable once; the fixed request code keeps a single
    // restart intent.
    PendingIntent restartServicePendingIntent = PendingIntent.getService(context, RESTART_PROCESS_ALARM, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
    AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    long timeToStart = (SystemClock.elapsedRealtime() + 1000L);
    // ELAPSED_REALTIME counts from boot and does not wake the device, so a sleeping device
    // restarts the service when it next wakes.
    alarmService.set(AlarmManager.ELAPSED_REALTIME, timeToStart, restartServicePendingIntent);
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public static void start(Context context) {
    context.startService(new Intent(context, TaskRemoveListenerService.class));
  }
}
