/*
 * Builds and posts beacon notifications grouped under one summary, plus a low-importance ongoing
 * notification for background scanning. showNotification reads the sound and vibration preferences
 * and builds the beacon's notification. It then loads the icon with Glide on the single-thread
 * scheduler and hands the result to postNotification. postNotification records the beacon in the
 * static notificationsMap, then posts both the beacon notification and a summary listing every
 * recorded title. Tap intents come from a class named in manifest meta-data, loaded by reflection
 * on each lookup. A beacon without an override falls back to a Chrome tab for its Eddystone URL.
 */
package co.ralrenor.utils;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import co.ralrenor.RalreNorBeacon;
import co.ralrenor.R;

import com.bumptech.glide.Glide;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@Deprecated
public class NotificationUtil extends BaseNotificationProtocol<RalreNorBeacon> {

    /**
     * Used only by getForegroundNotification; the beacon and summary notifications use CHANNEL_ID.
     */
    private static final String CHANNEL_ID_BACKGROUND = "notify.nearby.beacons.scan";
    private static final String CHANNEL_ID = "notify.nearby.beacons";
    private static final String GROUP_ID = "com.mobstac.ralrenor.links";
    /**
     * The summary is always posted under this fixed id, so each post replaces the previous summary
     * instead of adding a new one.
     */
    private static final int NOTIFICATION_SUMMARY_ID = 11001;
    private final Context context;

    /**
     * Request code for the app-wide tap intent. Beacon tap intents use the beacon's hashCode
     * instead.
     */
    private static final int PI_REQUEST_CODE = 110011001;
    /**
     * Every delete intent shares this request code; the data URI set in getDeletePendingIntent
     * keeps them apart.
     */
    private static final int PI_DELETE_REQUEST_CODE = 1100101001;

    /**
     * showNotification writes these two fields and postNotification reads them later on the
     * scheduler thread, so the summary uses whatever values the most recent showNotification read.
     */
    private boolean sound;
    private boolean vibrations;
    /**
     * Static, so all instances share it. It maps Eddystone UID to title; a repeated UID overwrites
     * its title and leaves the count unchanged. Iteration order follows HashMap, not insertion
     * order.
     */
    static final HashMap<String, String> notificationsMap = new HashMap<>();
    private final SharedPreferences sharedPreferences;

    public NotificationUtil(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(Constants.RALRENOR_PREFS, Context.MODE_PRIVATE);
    }

    public final String createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            CharSequence name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            int visibility = Notification.VISIBILITY_PUBLIC;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(visibility);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);

            //background
            String bgDescription = context.getString(R.string.background_notification_channel_description);
            // The background channel is low importance, with sound, vibration, lights and badge
            // turned off, so the ongoing scan notification stays quiet.
            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel bgChannel = new NotificationChannel(CHANNEL_ID_BACKGROUND,
                    context.getString(R.string.background_notification_channel_name),
                    importance);

            bgChannel.setDescription(bgDescription);
            bgChannel.enableVibration(false);
            bgChannel.enableLights(false);
            bgChannel.setLockscreenVisibility(visibility);
            bgChannel.setShowBadge(false);
            bgChannel.setSound(null, null);
            notificationManager.createNotificationChannel(bgChannel);

        }
        return CHANNEL_ID;
    }

    /*
        These methods can be overridden by the class named in the manifest.
    */

    public Intent getAppIntent(Context context) {
        // The base version returns null, which means no app-wide override. The reflectively loaded
        // subclass supplies real intents.
        return null;
    }

    public Intent getBeaconIntent(Context context, RalreNorBeacon beacon) {
        return null;
    }

    /**
     * With a null beacon, the override app intent is used with PI_REQUEST_CODE. With a beacon, the
     * override beacon intent is used, or a Chrome tab intent for its Eddystone URL, with the
     * beacon's hashCode as request code. Distinct request codes stop FLAG_UPDATE_CURRENT from
     * overwriting another beacon's intent.
     */
    private PendingIntent getPendingIntent(RalreNorBeacon beacon) {
        Intent intentNotificationCenter = getOverriddenIntent();
        Intent intentBeacon = null;
        if (beacon != null) {
            intentBeacon = getOverriddenBeaconIntent(beacon);
        }

        if (beacon != null && intentBeacon == null) {
            intentBeacon = Util.getChromeTabIntent(context, beacon.getNotification().getEddystoneURL(), true);
        }

        int pendingRequestCode = PI_REQUEST_CODE;
        Intent intent = intentBeacon;
        if (beacon == null) {
            intent = intentNotificationCenter;
        } else {
            pendingRequestCode = beacon.hashCode();
        }
        // When no intent is found, null is returned and the caller leaves the notification without
        // a content intent.
        if(intent == null) return null;
        return PendingIntent.getActivity(context, pendingRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);


    }

    private PendingIntent getDeletePendingIntent(String uid) {
        Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
        deleteIntent.setAction(Constants.INTENT_NOTIFICATION_DELETED);
        deleteIntent.putExtra(Constants.EXTRA_NOTIFICATION_DELETED_ID, uid);
        // Each beacon gets its own delete intent. Otherwise FLAG_UPDATE_CURRENT would give every
        // notification the last beacon's UID.
        deleteIntent.setData(Uri.parse("notification:" + uid));
        // For example, UID abc gives data notification:abc, so two UIDs yield two separate
        // PendingIntents even though they share one request code.
        return PendingIntent.getBroadcast(context, PI_DELETE_REQUEST_CODE, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reads sound and vibration, both defaulting to true, then builds the beacon notification.
     * Posting happens later from the icon callback on the single-thread scheduler, so this method
     * returns before anything is shown.
     */
    public final void showNotification(final RalreNorBeacon beacon) {

        sound = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_SOUND, true);
        vibrations = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_VIBRATION, true);
        final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(beacon.getNotification().getTitle())
                .setGroup(GROUP_ID)
                .setColorized(true)
                .setAutoCancel(true)
                .setChannelId(CHANNEL_ID)
                .setDeleteIntent(getDeletePendingIntent(beacon.getEddystoneUID()))
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(context, R.color.color_notification))
                .setContentText(beacon.getNotification().getDescription());
        final PendingIntent pi = getPendingIntent(beacon);
        if(pi != null) nBuilder.setContentIntent(pi);


        // On API 26 and above, children in the group stay silent and only the summary alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }
        if (!sound) {
            nBuilder.setSound(null);
        } else {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            nBuilder.setSound(alarmSound);
        }
        if (!vibrations) {
            nBuilder.setVibrate(null);
        } else {
            // The array alternates off and on times in milliseconds: wait 250, vibrate 100, pause
            // 250, vibrate 100.
            nBuilder.setVibrate(new long[]{250, 100, 250, 100});
        }

        // subscribeOn moves the blocking Glide get call off the caller's thread. Both a loaded
        // icon and a failed load end in postNotification, so an icon failure never suppresses the
        // notification.
        getIconObservable(beacon.getNotification().getIcon())
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.single())
                .subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                    @Override
                    public void onSuccess(Bitmap iconBitmap) {
                        nBuilder.setLargeIcon(iconBitmap);
                        postNotification(beacon, nBuilder.build());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Post the notification without a large icon
                        postNotification(beacon, nBuilder.build());
                    }
                });

    }

    /**
     * Glide's submit(100, 100).get() blocks until a 100 by 100 bitmap is ready. ExecutionException
     * or InterruptedException is reported through onError.
     */
    private Single<Bitmap> getIconObservable(final String iconUrl) {
        return Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> e) {
                try {
                    Bitmap iconBitmap = Glide.with(context).asBitmap()
                            .load(iconUrl)
                            .submit(100, 100).get();
                    e.onSuccess(iconBitmap);
                } catch (ExecutionException | InterruptedException e1) {
                    e.onError(e1);
                }
            }
        });
    }


    /**
     * Records the beacon's title under its UID before building the summary, so the summary text
     * and count already include this beacon.
     */
    private void postNotification(RalreNorBeacon beacon, Notification notification) {

        notificationsMap.put(beacon.getEddystoneUID(), beacon.getNotification().getTitle());
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        StringBuilder contentText = new StringBuilder();
        for (Map.Entry<String, String> entry : notificationsMap.entrySet()) {
            // A separator goes in before every entry except the first, so titles Cafe and Museum
            // join as Cafe, Museum.
            if (contentText.toString().length() > 0) {
                contentText.append(", ");
            }
            contentText.append(entry.getValue());
        }

        // The count is passed as a String. With two entries the format string receives 2, so its
        // placeholder has to accept a string.
        String compactDescription = String.format(context.getString(R.string.notification_compat_description),
                String.valueOf(notificationsMap.size()));

        final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_compat_title))
                .setGroup(GROUP_ID)
                .setColorized(true)
                .setChannelId(CHANNEL_ID)
                .setSubText(compactDescription)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(context, R.color.color_notification))
                .setContentText(contentText.toString())
                .setOnlyAlertOnce(true)
                .setGroupSummary(true);


        final PendingIntent pi = getPendingIntent(null);
        if(pi != null) nBuilder.setContentIntent(pi);


        if (!sound) {
            nBuilder.setSound(null);
        } else {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            nBuilder.setSound(alarmSound);
        }

        if (!vibrations) {
            nBuilder.setVibrate(null);
        } else {
            nBuilder.setVibrate(new long[]{250, 100, 250, 100});
        }
        // The beacon notification id is the beacon's hashCode, the same value used as its tap
        // request code, so showing the same beacon again replaces its own notification.
        notificationManager.notify(beacon.hashCode(), notification);
        // VERSION_CODES.N is API 24, so the summary is posted only on API 25 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            notificationManager.notify(NOTIFICATION_SUMMARY_ID, nBuilder.build());
        }
    }

    public final void clearAllNotifications() {
        // Clears the shared static map before cancelling, so the next summary starts counting from
        // zero.
        notificationsMap.clear();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    /**
     * Builds an ongoing notification on the background channel with an indeterminate progress bar.
     * It is returned to the caller and not posted here.
     */
    public final Notification getForegroundNotification() {
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_BACKGROUND)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.background_notification_title))
                .setColorized(true)
                .setOngoing(true)
                .setProgress(0,0,true)
                .setColor(ContextCompat.getColor(context, R.color.color_notification_background))
                .setContentText(context.getString(R.string.background_notification_text));

        return nBuilder.build();
    }

    @Override
    protected Intent getOverriddenIntent() {
        Intent intent = null;

        // Loads and constructs the overriding class on every call, so each intent lookup creates a
        // new instance.
        NotificationUtil notificationUtil = getNotificationOverridingClass();
        if (notificationUtil != null) {
            intent = notificationUtil.getAppIntent(context);
        }
        return intent;
    }

    @Override
    protected Intent getOverriddenBeaconIntent(RalreNorBeacon beacon) {
        Intent intent = null;

        NotificationUtil notificationUtil = getNotificationOverridingClass();
        if (notificationUtil != null) {
            intent = notificationUtil.getBeaconIntent(context, beacon);
        }
        return intent;
    }

    /**
     * @return instance of overriding Notification Util class by developer. Using java Reflection
     */
    private NotificationUtil getNotificationOverridingClass() {
        NotificationUtil notificationUtil = null;
        // Uses the first element of the meta-data result and appends it straight to the package
        // name, so a value of .MyUtil in package com.app loads com.app.MyUtil. The class needs a
        // public constructor that takes a Context. Any failure, including a wrong type at the
        // cast, is printed and leaves null, so the default intents apply.
        String className = Util.getManifestMetaData(context, Constants.KEY_NOTIFICATION_UTIL)[0];
        if (className != null) {
            className = context.getPackageName() + className;
            try {
                notificationUtil = (NotificationUtil) Class.forName(className)
                        .getConstructor(Context.class)
                        .newInstance(context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notificationUtil;
    }
}
