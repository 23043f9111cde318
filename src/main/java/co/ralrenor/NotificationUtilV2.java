/*
 * Shows a notification for each NearbyMessage, at most once every 12 hours per URL, and keeps a
 * group summary listing the titles posted so far. showNotification checks the per-URL timestamp,
 * builds the child notification from the sound and vibration preferences, then loads the icon on
 * RxJava's single scheduler; both success and failure go on to postNotification. postNotification
 * records the title in the static map shared by all instances, posts the child and the summary,
 * and stores the new timestamp. Tap intents come from a subclass named in manifest metadata and
 * built by reflection; a beacon without one falls back to a Chrome tab for its URL.
 */
package co.ralrenor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import co.ralrenor.utils.Constants;
import co.ralrenor.utils.NotificationDeleteReceiver;
import co.ralrenor.utils.Util;

import com.bumptech.glide.Glide;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to show notifications.
 * @see NotificationManager
 * @see NotificationCompat
 * @see Notification
 */
@Deprecated
public class NotificationUtilV2 {

  private static final String CHANNEL_ID = "notify.nearby.beacons";
  private static final String GROUP_ID = "com.mobstac.ralrenor.links";
  private static final int NOTIFICATION_SUMMARY_ID = 11001;
  private static final int PI_REQUEST_CODE = 110011001;
  private static final int PI_DELETE_REQUEST_CODE = 1100101001;
  /**
   * Maps URL to title for every notification posted since the last clearAllNotifications, across
   * all instances; a repeated URL overwrites its title, so the size counts distinct URLs.
   */
  static final HashMap<String, String> notificationsMap = new HashMap<>();


  private final Context context;
  private final SharedPreferences sharedPreferences;
  private final SharedPreferences notificationListPreferences;
  /**
   * Read from preferences in showNotification and reused by postNotification for the summary, so
   * showNotification must have run on the instance first.
   */
  private boolean sound;
  private boolean vibrations;
  /**
   * In Android's vibrate format: wait 250 ms, vibrate 100 ms, wait 250 ms, vibrate 100 ms.
   */
  private static final long[] VIBRATION_PATTERN = {
      250, 100, 250, 100
  };

  /**
   * Opens two preference files: one holding the sound and vibration switches, and one holding the
   * last-shown time in milliseconds for each URL.
   */
  public NotificationUtilV2(Context context) {
    this.context = context;
    sharedPreferences = context.getSharedPreferences(Constants.RALRENOR_PREFS, Context.MODE_PRIVATE);
    notificationListPreferences = context.getSharedPreferences(Constants.PREFERENCE_LAST_NOTIFICATION_LIST, Context.MODE_PRIVATE);
  }

  /**
   * On Android O and later, notifications only appear once their channel exists, and
   * showNotification does not create it, so callers must call this first; below O it only returns
   * the id.
   */
  public final String createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      CharSequence name = context.getString(R.string.notification_channel_name);
      String description = context.getString(R.string.notification_channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
      mChannel.setDescription(description);
      mChannel.enableVibration(true);
      mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      mChannel.setShowBadge(true);
      notificationManager.createNotificationChannel(mChannel);
    }
    return CHANNEL_ID;
  }

  /**
   * Override this method to create your own intent for the app's launcher activity.
   *
   * @param context
   * @return null by default.
   */
  public Intent getAppIntent(Context context) {
    return null;
  }

  /**
   * Override this method to create your own intent for the nearby beacon.
   * If no intent is provided, the beacon's URL is opened in a Chrome custom tab.
   *
   * @param context
   * @param nearbyMessage - The {@link NearbyMessage} needed to identify the beacon. You can use the data inside this instance
   *                      to customize the intent.
   * @return null by default.
   */
  public Intent getBeaconIntent(Context context, NearbyMessage nearbyMessage) {
    return null;
  }

  /**
   * With no message, returns the launcher intent from the overriding class under the fixed request
   * code. With a message, returns the overriding beacon intent or a Chrome tab intent, under the
   * message's hashCode, so each message keeps its own PendingIntent.
   */
  private PendingIntent getPendingIntent(@Nullable NearbyMessage nearbyMessage) {
    Intent appIntent = getOverriddenIntent();
    // An overriding class is asked for a beacon intent only with a message.
    Intent beaconIntent = nearbyMessage == null ? null : getOverriddenBeaconIntent(nearbyMessage);
    if (nearbyMessage != null && beaconIntent == null) {
      beaconIntent = Util.getChromeTabIntent(context, nearbyMessage.getUrl(), true);
    }

    Intent i;
    if (nearbyMessage == null) {
      i = appIntent;
    } else {
      i = beaconIntent;
    }

    // Happens for the summary when no overriding class supplies an app intent; callers then leave
    // the content intent unset.
    if (i == null) return null;

    int notificationId;
    if (nearbyMessage == null) {
      notificationId = PI_REQUEST_CODE;
    } else {
      notificationId = nearbyMessage.hashCode();
    }
    return PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Broadcasts the deleted notification's URL to NotificationDeleteReceiver when the user
   * dismisses it.
   */
  private PendingIntent getDeletePendingIntent(String deleteId) {
    Intent intent = new Intent(context, NotificationDeleteReceiver.class);
    intent.setAction(Constants.INTENT_NOTIFICATION_DELETED);
    intent.putExtra(Constants.EXTRA_NOTIFICATION_DELETED_ID, deleteId);
    // Each URL gets its own delete intent. Otherwise FLAG_UPDATE_CURRENT would give every
    // notification the last URL.
    intent.setData(Uri.parse("notification:" + deleteId));
    return PendingIntent.getBroadcast(context, PI_DELETE_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Returns false when the URL was shown less than 12 hours ago; true means posting has been
   * scheduled, since the actual post waits for the icon load on another thread.
   */
  public final boolean showNotification(@NonNull final NearbyMessage nearbyMessage) {
    if (!shouldNotify(nearbyMessage)) return false;
    // Both switches default to on until the user stores a value.
    sound = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_SOUND, true);
    vibrations = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_VIBRATION, true);
    // Auto-cancel removes the child on tap, and the shared group lets Android bundle it under the
    // summary posted with the same group id.
    final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(nearbyMessage.getTitle())
        .setGroup(GROUP_ID)
        .setColorized(true)
        .setAutoCancel(true)
        .setChannelId(CHANNEL_ID)
        .setDeleteIntent(getDeletePendingIntent(nearbyMessage.getUrl()))
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // not supported below APIv21
        .setColor(ContextCompat.getColor(context, R.color.color_notification))
        .setContentText(nearbyMessage.getDescription());

    PendingIntent pi = getPendingIntent(nearbyMessage);

    if (pi != null) {
      nBuilder.setContentIntent(pi);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Children of the group stay silent and only the summary alerts, so a burst of beacons rings
      // once.
      nBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY); // not supported below APIv26.
    }

    // Below Android O these per-notification settings apply; from O on, the channel's own sound
    // and vibration settings take their place.
    if (!sound) {
      nBuilder.setSound(null);
    } else {
      Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      nBuilder.setSound(alarmSound);
    }

    long[] vibrationPattern = vibrations ? VIBRATION_PATTERN : null;
    nBuilder.setVibrate(vibrationPattern);

    // Glide's blocking get must run off the main thread; observing on the same single scheduler
    // also makes every postNotification run one after another on that one thread.
    getIconObservable(nearbyMessage.getIconURL())
        .subscribeOn(Schedulers.single())
        .observeOn(Schedulers.single())
        .subscribe(new SingleObserver<Bitmap>() {
          // The Disposable is not kept, so a scheduled post cannot be cancelled.
          @Override
          public void onSubscribe(Disposable d) {
          }

          @Override
          public void onSuccess(@NonNull Bitmap iconBitmap) {
            nBuilder.setLargeIcon(iconBitmap);
            postNotification(nearbyMessage, nBuilder.build());
          }

          @Override
          public void onError(Throwable e) {
            // A failed icon load still posts the notification, only without a large icon.
            postNotification(nearbyMessage, nBuilder.build());
          }
        });
    return true;
  }

  /**
   * Deferred: the Glide load runs only on subscription, blocks until a 100 by 100 pixel bitmap is
   * ready, and turns load or interrupt failures into onError.
   */
  private Single<Bitmap> getIconObservable(final String iconUrl) {
    return Single.create(new SingleOnSubscribe<Bitmap>() {
      @Override
      public void subscribe(SingleEmitter<Bitmap> emitter) {
        try {
          Bitmap b = Glide.with(context).asBitmap().load(iconUrl).submit(100, 100).get();
          emitter.onSuccess(b);
        } catch (ExecutionException | InterruptedException e) {
          emitter.onError(e);
        }
      }
    });
  }

  /**
   * Must run after showNotification has set the sound and vibration fields, because the summary
   * built here reuses them.
   */
  private void postNotification(final NearbyMessage nearbyMessage, Notification notification) {
    notificationsMap.put(nearbyMessage.getUrl(), nearbyMessage.getTitle());

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    StringBuilder contentTextBuilder = new StringBuilder();
    // Joins every stored title, for example two entries titled Cafe and Shop give "Cafe, Shop";
    // HashMap iteration order decides the order of titles.
    for (Map.Entry<String, String> entry : notificationsMap.entrySet()) {
      // Adds the separator before each title except the first.
      if (contentTextBuilder.toString().length() > 0) {
        contentTextBuilder.append(", ");
      }
      contentTextBuilder.append(entry.getValue());
    }
    // The count passed into the format string is the number of distinct URLs in the map.
    String text = String.format(context.getString(R.string.notification_compat_description), String.valueOf(notificationsMap.size()));
    NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.notification_compat_title))
        .setGroup(GROUP_ID)
        .setColorized(true)
        .setChannelId(CHANNEL_ID)
        .setSubText(text)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setColor(ContextCompat.getColor(context, R.color.color_notification))
        .setContentText(contentTextBuilder.toString())
        .setOnlyAlertOnce(true)
        .setGroupSummary(true);

    // The summary has no single beacon, so tapping it opens the app intent, if one exists.
    PendingIntent pi = getPendingIntent(null);

    if (pi != null) {
      nBuilder.setContentIntent(pi);
    }

    if (!sound) {
      nBuilder.setSound(null);
    } else {
      Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      nBuilder.setSound(alarmSound);
    }
    long[] vibrationPattern = vibrations ? VIBRATION_PATTERN : null;
    nBuilder.setVibrate(vibrationPattern);

    // The message's hashCode is the notification id, so reposting an equal message replaces its
    // earlier notification.
    notificationManager.notify(nearbyMessage.hashCode(), notification);
    // The summary is posted only above Android N, that is, from API 25 on.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
      notificationManager.notify(NOTIFICATION_SUMMARY_ID, nBuilder.build());
    }
    // Saved after posting so shouldNotify blocks this URL for the next 12 hours; apply writes to
    // disk asynchronously.
    notificationListPreferences.edit().putLong(nearbyMessage.getUrl(), System.currentTimeMillis()).apply();
  }

  /**
   * Empties the title map and cancels every notification of the app, but leaves the stored
   * timestamps, so cleared URLs stay throttled.
   */
  public final void clearAllNotifications() {
    NotificationUtilV2.notificationsMap.clear();
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.cancelAll();
  }

  private Intent getOverriddenIntent() {
    Intent intent = null;
    // A fresh overriding instance is built by reflection on every call.
    NotificationUtilV2 notificationUtil = getNotificationOverridingClass();
    if (notificationUtil != null) {
      intent = notificationUtil.getAppIntent(context);
    }
    return intent;
  }

  private Intent getOverriddenBeaconIntent(NearbyMessage nearbyMessage) {
    Intent intent = null;
    NotificationUtilV2 notificationUtil = getNotificationOverridingClass();
    if (notificationUtil != null) {
      intent = notificationUtil.getBeaconIntent(context, nearbyMessage);
    }
    return intent;
  }

  /**
   * Takes the first manifest metadata value under the notification key and prepends the package
   * name, so the value must be a relative name such as ".MyNotifications". The class needs a
   * public constructor taking a Context. Any failure, including a class that is not a
   * NotificationUtilV2, is printed and yields null, which means the default intents are used.
   */
  private NotificationUtilV2 getNotificationOverridingClass() {
    NotificationUtilV2 notificationUtil = null;
    String className = Util.getManifestMetaData(context, Constants.KEY_NOTIFICATION_UTIL)[0];
    if (className != null) {
      className = context.getPackageName() + className;
      try {
        Class<?> overriddenClass = Class.forName(className);
        Constructor<?> ctor = overriddenClass.getConstructor(Context.class);
        notificationUtil = (NotificationUtilV2) ctor.newInstance(context);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return notificationUtil;
  }

  private boolean shouldNotify(final NearbyMessage message) {
    // A URL never shown reads as 0, so the elapsed time is huge and notifying is allowed.
    final long lastShow = notificationListPreferences.getLong(message.getUrl(), 0);
    long timeSinceLastNotification = System.currentTimeMillis() - lastShow;
    // Example: shown 13 hours ago gives 46,800,000 ms, at least the 43,200,000 ms limit, so true;
    // 11 hours gives false.
    return timeSinceLastNotification >= TimeUnit.HOURS.toMillis(12);
  }
}
