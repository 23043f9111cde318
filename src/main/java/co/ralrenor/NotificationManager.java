/*
 * Builds and posts beacon notifications, grouped under one summary notification. showNotification
 * reads the sound and vibration preferences into fields and builds the per-beacon notification. It
 * then loads the icon and, for proximity attachments, a banner image with Glide on RxJava's single
 * scheduler. When loading finishes, postNotification records the title in the static
 * notificationsMap, keyed by Eddystone UID, and posts the beacon notification together with a
 * summary that lists every recorded title. Tap intents come from a class named in manifest
 * metadata, created by reflection, with a Chrome tab on the attachment URL as the fallback.
 * createNotificationChannel registers a default channel and a silent low-importance channel; the
 * second is used by getForegroundNotification.
 */
package co.ralrenor;

import android.app.Notification;
import android.app.NotificationChannel;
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

import co.ralrenor.models.BeaconAttachment;
import co.ralrenor.models.NearBeacon;
import co.ralrenor.models.ProximityAttachment;
import co.ralrenor.utils.BaseNotificationProtocol;
import co.ralrenor.utils.Constants;
import co.ralrenor.utils.NotificationDeleteReceiver;
import co.ralrenor.utils.Util;

import com.bumptech.glide.Glide;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class NotificationManager extends BaseNotificationProtocol<NearBeacon>
{

    //CHANNEL_ID
    private static final String CHANNEL_ID_BACKGROUND = "notify.nearby.beacons.scan";
    /**
     * Used by both the per-beacon notifications and the group summary.
     */
    private static final String CHANNEL_ID = "notify.nearby.beacons";

    //GROUP_ID
    private static final String GROUP_ID = "com.mobstac.ralrenor.links";

    //NOTIFICATION GROUP ID
    private static final int NOTIFICATION_SUMMARY_ID = 11001;

    //PENDING_INTENT ID
    private static final int PI_REQUEST_CODE = 110011001;
    /**
     * One request code shared by all delete intents; they stay distinct only because each carries
     * a different data URI.
     */
    private static final int PI_DELETE_REQUEST_CODE = 1100101001;

    //MISC
    private final Context           context;
    private final SharedPreferences sharedPreferences;
    /**
     * Set in showNotification and read again in postNotification after the images load, so the two
     * calls share this state.
     */
    private       boolean           sound;
    private       boolean           vibrations;

    private static final long[] VIBRATION_PATTERN = new long[]
            { 250, 100, 250, 100 };

    /**
     * Static and public, so every instance and caller shares it. Keys are Eddystone UIDs, so a
     * beacon seen again replaces its title instead of adding one. In the shown code only
     * clearAllNotifications empties it.
     */
    public static final HashMap< String, String > notificationsMap = new HashMap<>();

    public NotificationManager(Context context)
    {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(Constants.RALRENOR_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creating a notification channel
     *
     * @return the id of the beacon notification channel
     */
    public final String createNotificationChannel()
    {

        //Check if system supports the notification channel feature
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channels exist only on API 26 and later; on older versions this whole block is
            // skipped.
            android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Channel name
            CharSequence channelName = context.getString(R.string.notification_channel_name);

            //Channel description
            String channelDescription = context.getString(R.string.notification_channel_description);

            //Channel importance
            int channelImportance = android.app.NotificationManager.IMPORTANCE_DEFAULT;

            //Channel lockscreen visibility
            int channelLockscreenVisibility = Notification.VISIBILITY_PUBLIC;

            //Create the NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    channelImportance);

            //Set channel description
            notificationChannel.setDescription(channelDescription);

            //Enable vibration for this notification channel
            notificationChannel.enableVibration(true);

            //Set lockscreen visibility
            notificationChannel.setLockscreenVisibility(channelLockscreenVisibility);

            //Show badges on the app icons for this channel
            notificationChannel.setShowBadge(true);

            //Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannel);


            //////////////////////Background Notification for Indefinite Scanner///////////////

            //Channel description for background notification
            String channelDescriptionBg = context.getString(R.string.background_notification_channel_description);

            //Create the NotificationChannel for background notification
            NotificationChannel notificationChannelBg = new NotificationChannel(
                    CHANNEL_ID_BACKGROUND,
                    context.getString(R.string.background_notification_channel_name),
                    android.app.NotificationManager.IMPORTANCE_LOW);

            //Set channel description
            notificationChannelBg.setDescription(channelDescriptionBg);

            //Disable vibration for this background notification channel
            notificationChannelBg.enableVibration(false);

            //Disable lights for this background notification channel
            notificationChannelBg.enableLights(false);

            //Set lockscreen visibility
            notificationChannelBg.setLockscreenVisibility(channelLockscreenVisibility);

            //Hide badges on the app icons for this channel
            notificationChannelBg.setShowBadge(false);

            //Disable sound for this background notification channel
            notificationChannelBg.setSound(null, null);

            //Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannelBg);
        }

        // Returned on every API level, even where no channel was created.
        return CHANNEL_ID;
    }

    /**
     * Returns null here; a subclass named in the manifest metadata can return the intent opened
     * from the summary.
     */
    public Intent getAppIntent(Context context) {
        return null;
    }

    /**
     * Returns null here; an overriding subclass can supply a per-beacon tap intent, otherwise the
     * Chrome-tab fallback is used.
     */
    public Intent getBeaconIntent(Context context, NearBeacon beacon) {
        return null;
    }

    /**
     * Returns a pending intent to initiate when the notification is tapped
     */
    private PendingIntent getPendingIntent(NearBeacon beacon,
                                           BeaconAttachment attachment)
    {

        /*Get the parent intent i.e. The one provided by library users.*/
        Intent appIntent = getOverriddenIntent();

        //Get the beacon intent here.
        Intent beaconIntent = null;
        // A null beacon means the caller is building the summary's intent, which uses the app
        // intent instead.
        if (beacon != null)
        {
            beaconIntent = getOverriddenBeaconIntent(beacon);

            // Reads the attachment's URL, so the attachment must be non-null whenever a beacon is
            // given.
            if (beaconIntent == null)
            {
                //Fall back to opening the attachment URL in a Chrome tab
                beaconIntent = Util.getChromeTabIntent(context, attachment.getUrl(), true);
            }
        }

        //Set pending intent to appIntent
        Intent i = (beacon == null) ? appIntent : beaconIntent;

        /*If the intent is never set, the notification won't' show any action*/
        if (i == null)
        {
            return null;
        }

        // Request codes derived from the beacon's hash keep each beacon's PendingIntent separate
        // under FLAG_UPDATE_CURRENT; the summary uses the fixed code.
        int notificationId = (beacon == null) ? PI_REQUEST_CODE : beacon.hashCode();

        return PendingIntent.getActivity(context,
                notificationId,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getDeletePendingIntent(String deleteId)
    {

        /*setup the intent with required info*/
        Intent intent = new Intent(context, NotificationDeleteReceiver.class);
        intent.setAction(Constants.INTENT_NOTIFICATION_DELETED);
        intent.putExtra(Constants.EXTRA_NOTIFICATION_DELETED_ID, deleteId);
        // Each beacon gets its own delete intent. Otherwise FLAG_UPDATE_CURRENT would give every
        // notification the last beacon's id.
        intent.setData(Uri.parse("notification:" + deleteId));

        return PendingIntent.getBroadcast(context,
                PI_DELETE_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows a notification with beacon, beaconAttachment data.
     */
    @SuppressWarnings("WeakerAccess")
    public final void showNotification(final NearBeacon beacon,
                                       final BeaconAttachment beaconAttachment)
    {

        // Fetch the sound and vibration preference
        sound = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_SOUND, true);
        // Both preferences default to true when never set.
        vibrations = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_VIBRATION, true);

        //Prepare basic notification
        final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(beaconAttachment.getTitle())
                .setGroup(GROUP_ID)
                .setColorized(true)
                .setAutoCancel(true)
                .setChannelId(CHANNEL_ID)
                .setDeleteIntent(getDeletePendingIntent(beacon.getEddystoneUID()))
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(context, R.color.color_notification))
                .setContentText(beaconAttachment.getDescription());

        //Set the primary action of the notification
        PendingIntent pi = getPendingIntent(beacon, beaconAttachment);
        if (pi != null)
        {
            nBuilder.setContentIntent(pi);
        }

        //Only the group summary alerts where notification channels exist (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // With summary alerting, child notifications in the group are silent and only the
            // summary plays sound or vibrates.
            nBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }

        //Setting Notification sound
        nBuilder.setSound(sound ?
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null);

        //Setting Notification vibration
        nBuilder.setVibrate(vibrations ? VIBRATION_PATTERN : null);

        // Display an image as well for Proximity notification
        String imageUrl = null;

        // Filled in by the Rx callbacks; the holder object exists because values captured by the
        // anonymous classes must be final.
        final NotificationImages notificationImages = new NotificationImages(null, null);
        // isAssignableFrom also accepts subclasses of ProximityAttachment; any other attachment
        // leaves imageUrl null.
        if (ProximityAttachment.class.isAssignableFrom(beaconAttachment.getClass()))
        {

            ProximityAttachment proximityAttachment = (ProximityAttachment) beaconAttachment;
            imageUrl = proximityAttachment.getBannerImageURL();
        }

        //Subscribe for icon
        Single<Bitmap> iconObservable = getIconObservable(beaconAttachment.getIconURL())
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.single());

        //Subscribe for image
        final Single<Bitmap> imageObservable = getIconObservable(imageUrl, 480, 340)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.single());

        // Runs the two loads in order: the icon first, then the banner image. If the icon load
        // fails, the image is never requested and the error consumer runs with icon still null.
        iconObservable.flatMap(new Function<Bitmap, SingleSource<Bitmap>>()
        {
            @Override
            public SingleSource<Bitmap> apply(Bitmap bitmap) throws Exception
            {
                //Store icon
                notificationImages.icon = bitmap;

                return imageObservable;
            }
        })
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.single())
                .subscribe(new Consumer<Bitmap>()
                {
                    // Success path: the banner becomes the expanded big-picture view and the icon
                    // becomes the large icon.
                    @Override
                    public void accept(Bitmap bitmap) throws Exception
                    {
                        //Store image
                        notificationImages.image = bitmap;

                        //Set big image
                        nBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(notificationImages.image));

                        //Set large icon
                        nBuilder.setLargeIcon(notificationImages.icon);

                        //Post notification
                        postNotification(beacon, beaconAttachment, nBuilder.build());
                    }
                }, new Consumer<Throwable>()
                {
                    // Failure path: posts without a big picture, using whatever icon was loaded
                    // (null if the icon load failed), so each showNotification call still posts
                    // exactly once.
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        //Set large icon
                        nBuilder.setLargeIcon(notificationImages.icon);

                        throwable.printStackTrace();

                        //Post notification
                        postNotification(beacon, beaconAttachment, nBuilder.build());
                    }
                });
    }

    /**
     * Icons are requested at 100 by 100 pixels.
     */
    private Single<Bitmap> getIconObservable(String iconUrl)
    {
        return getIconObservable(iconUrl, 100, 100);
    }

    private Single<Bitmap> getIconObservable(final String iconUrl, final int width, final int height)
    {
        return Single.create(new SingleOnSubscribe<Bitmap>()
        {
            @Override
            public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception
            {
                try
                {
                    // submit().get() blocks the subscribing thread until Glide finishes; because
                    // that thread is RxJava's single shared scheduler, image loads run one after
                    // another.
                    Bitmap b = Glide.with(context).asBitmap().load(iconUrl).submit(width, height).get();
                    emitter.onSuccess(b);
                } catch (ExecutionException | InterruptedException e)
                {
                    emitter.onError(e);
                }

            }
        });
    }

    /**
     * Actual method posting the notification, along with the group summary.
     *
     * @param beacon  the beacon the notification belongs to
     * @param attachment the beacon attachment shown in the notification
     * @param n       the notification to post
     */
    private void postNotification(NearBeacon beacon, BeaconAttachment attachment, Notification n)
    {
        // Recorded before building the summary, so the count and list include this beacon.
        notificationsMap.put(beacon.getEddystoneUID(), attachment.getTitle());
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);

        StringBuilder contentTextBuilder = new StringBuilder();
        // Joins the recorded titles with commas; for example, titles "A" and "B" give "A, B". The
        // order follows HashMap iteration, not the order in which beacons were seen.
        Iterator it = notificationsMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry) it.next();

            // A separator is added only once the builder already has text, so there is no leading
            // comma.
            if (contentTextBuilder.toString().length() > 0)
            {
                contentTextBuilder.append(", ");
            }

            contentTextBuilder.append(pair.getValue());
        }

        // The entry count is passed as a string into the resource's format pattern.
        String text = String.format(this.context.getString(R.string.notification_compat_description),
                String.valueOf(notificationsMap.size()));

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(this.context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(this.context.getString(R.string.notification_compat_title))
                .setGroup(GROUP_ID)
                .setColorized(true)
                .setChannelId(CHANNEL_ID)
                .setSubText(text)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(this.context, R.color.color_notification))
                .setContentText(contentTextBuilder.toString())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setGroupSummary(true);

        //Setting Notification intent
        PendingIntent pi = getPendingIntent(null, attachment);
        // Without an overriding app intent, the summary has no tap action.
        if (pi != null)
        {
            summaryBuilder.setContentIntent(pi);
        }

        //Setting Notification sound
        summaryBuilder.setSound(sound ?
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null);

        //Setting Notification vibration
        summaryBuilder.setVibrate(vibrations ? VIBRATION_PATTERN : null);

        // The id is the beacon's hash, so posting the same beacon again replaces its notification
        // instead of adding a second one.
        notificationManager.notify(beacon.hashCode(), n);
        // Strictly greater than N, so the summary is posted only on API 25 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
        {
            notificationManager.notify(NOTIFICATION_SUMMARY_ID, summaryBuilder.build());
        }
    }

    /**
     * Clears all the posted notifications !
     */
    public final void clearAllNotifications()
    {
        // Emptying the map means the next summary starts counting from one again.
        notificationsMap.clear();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        notificationManager.cancelAll();
    }

    /**
     * Returns the ongoing notification for the background scanning foreground service
     *
     * @return foreground notification instance
     */
    public final Notification getForegroundNotification()
    {

        // Ongoing with an indeterminate progress bar, on the low-importance, silent background
        // channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_BACKGROUND)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.background_notification_title))
                .setColorized(true)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setColor(ContextCompat.getColor(context, R.color.color_notification_background))
                .setContentText(context.getString(R.string.background_notification_text));

        return builder.build();
    }

    @Override
    protected Intent getOverriddenIntent() {
        Intent intent = null;
        // A new overriding instance is created by reflection on every call.
        NotificationManager notificationUtil = getNotificationOverridingClass();
        if (notificationUtil != null) {
            intent = notificationUtil.getAppIntent(context);
        }
        return intent;
    }

    @Override
    protected Intent getOverriddenBeaconIntent(NearBeacon beacon) {
        Intent intent = null;
        NotificationManager notificationUtil = getNotificationOverridingClass();
        if (notificationUtil != null) {
            intent = notificationUtil.getBeaconIntent(context, beacon);
        }
        return intent;
    }

    private NotificationManager getNotificationOverridingClass() {
        NotificationManager notificationUtil = null;
        // The metadata value is appended directly to the package name, so it must begin with a
        // dot. For example, ".CustomNotifications" in package "com.example.app" gives
        // "com.example.app.CustomNotifications". The class must extend NotificationManager and
        // have a public constructor taking a Context; any failure is printed and null is returned.
        String className = Util.getManifestMetaData(context, Constants.KEY_NOTIFICATION_UTIL)[0];
        if (className != null) {
            className = context.getPackageName() + className;
            try {
                notificationUtil = (NotificationManager) Class.forName(className).getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notificationUtil;
    }

    /**
     * A mutable holder shared between the icon step and the final consumers of the Rx chain.
     */
    private static class NotificationImages
    {

        public Bitmap icon;
        public Bitmap image;

        public NotificationImages(Bitmap icon, Bitmap image)
        {
            this.icon = icon;
            this.image = image;
        }
    }
}
