/*
 * Runs a short-lived background scan that turns nearby beacons into notifications and then stops
 * itself. onCreate checks for a stored token and the start conditions, and initObserver builds a
 * BeaconFlowable from a scanner and a socket. beaconConsumer is then subscribed to it and posts
 * one notification per attachment hash, recording each hash in a preferences file so later runs
 * skip it. It calls stopSelf once enough beacons are seen or time runs out, and errorConsumer and
 * the 30-second jamChecker can also stop the service. onDestroy saves the text log built up during
 * the run and tears the flowable down, while the static start and shouldStart gate every launch on
 * preferences, error state and the app being in the background.
 */
package co.ralrenor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;

import co.ralrenor.di.ServiceDaggerInjector;
import co.ralrenor.models.BeaconAttachment;
import co.ralrenor.models.NearBeacon;
import co.ralrenor.models.RangedBeacons;
import co.ralrenor.rx.BeaconFlowable;
import co.ralrenor.rx.ScannerFlowable;
import co.ralrenor.utils.Constants;
import co.ralrenor.utils.Logger;
import co.ralrenor.utils.Util;

import com.google.gson.Gson;
import com.mobstac.beaconstac.scanner.BeaconstacScanner;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class BackgroundBeaconService extends Service {

    private static final String TAG = "BackgroundBeaconService";
    /**
     * Shared by both startForeground calls, so the call in onStartCommand updates the same
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 983;

    @Inject
    Gson gson;
    @Inject
    LruCache<String, NearBeacon> cache;

    private BeaconFlowable beaconFlowable;
    private NotificationManager notificationManager;
    private StringBuilder notificationLogBuilder;
    private SharedPreferences notificationListPreferences;
    private long createdTime;
    /**
     * Static so that errorConsumer and jamChecker, which can fire after onDestroy, see false and
     * do nothing; set true in onCreate and false at the very end of onDestroy.
     */
    private static boolean isAlive;
    private String token;
    /**
     * Set once any notification is shown, and only then is the preferences editor in
     * beaconConsumer applied; it is never reset, so later batches in the same run apply their
     * edits too.
     */
    private boolean newBeacons = false;
    /**
     * Beacons already handled in this run. It prevents repeat notifications across batches, and
     * its size is compared with the beacons in range to decide when to stop; it is created only on
     * the start path of onCreate.
     */
    private HashSet<NearBeacon> beaconsFound;
    private boolean debugMode = false;
    private Disposable beaconDisposable;

    @Override
    public void onCreate() {
        // Fills gson and cache before anything reads them; initObserver passes both to
        // BeaconFlowable.
        ServiceDaggerInjector.getComponent().inject(this);
        super.onCreate();
        isAlive = true;
        notificationLogBuilder = new StringBuilder();
        notificationManager = new NotificationManager(this);
        // On Android O and later, a service launched with startForegroundService must call
        // startForeground promptly, so this runs before any check that may stop the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, notificationManager.getForegroundNotification());
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        debugMode = sp.getBoolean(Constants.PREF_DEBUG_MODE, false);
        notificationListPreferences = getSharedPreferences(Constants.PREFERENCE_LAST_NOTIFICATION_LIST, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.RALRENOR_PREFS, MODE_PRIVATE);
        token = sharedPreferences.getString(Constants.PREF_TOKEN, null);
        // Continue only with a stored org token or when the host app is RalreNor; otherwise log it
        // and stop.
        if (token != null || Util.isRalreNor(this)) {
            createdTime = System.currentTimeMillis();
            notificationLogBuilder.append("Starting at ").append(createdTime);
            PackageManager manager = getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                notificationLogBuilder.append("\n\nApp version: ").append(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            notificationLogBuilder.append("\nSDK version: ").append("0.1.10");
            notificationLogBuilder.append("\nDebug mode: ").append(debugMode);
            notificationLogBuilder.append("\nDevice: ").append(Util.getPrintableDeviceInfo());

            if (shouldStart(this)) {
                if (Util.isRalreNor(this)) {
                    RalreNor.observing = true;
                }
                initObserver();
                // Hard limit: if the service is still alive 30 seconds after creation, jamChecker
                // stops it even if the flowable never emits.
                new Handler().postDelayed(jamChecker, TimeUnit.SECONDS.toMillis(30));
                beaconsFound = new HashSet<>();
                // Installs errorConsumer as the process-wide RxJava error handler; onDestroy sets
                // it back to null.
                RxJavaPlugins.setErrorHandler(errorConsumer);
                if (beaconFlowable != null) {
                    boolean cacheCleared = beaconFlowable.evictCacheIfStale();
                    notificationLogBuilder.append("Cache cleared: ").append(cacheCleared);
                    // Subscribes only when the flowable's cancelled flag is set; otherwise no
                    // consumer is attached here.
                    if (beaconFlowable.cancelled) {
                        beaconDisposable = beaconFlowable.observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(beaconConsumer, errorConsumer);
                    }
                }
            } else {
                stopSelf();
            }
        } else {
            Logger.error("Background scanning: SDK not initialized");
            stopSelf();
        }
    }

    private Consumer<RangedBeacons> beaconConsumer = new Consumer<RangedBeacons>() {
        @Override
        public void accept(RangedBeacons rangedBeacons) {
            if (rangedBeacons != null) {
                notificationLogBuilder.append("\nScanner: ").append("Got ").append(beaconFlowable.getEddystoneBeaconsInRange().size()).append(" eddystone beacons");
                notificationLogBuilder.append("\nObserver: ").append(beaconFlowable.getInactiveLinksInRange().size()).append(" notifications are inactive");
                notificationLogBuilder.append("\nObserver: ").append("Got ").append(rangedBeacons.allBeacons.size()).append(" links");
                if (rangedBeacons.allBeacons.isEmpty()) {
                    // An empty batch in the first 10 seconds is ignored to give the scanner time;
                    // after that, an empty batch ends the run.
                    if (System.currentTimeMillis() - createdTime > TimeUnit.SECONDS.toMillis(10)) {
                        //no beacons found at all
                        if (beaconFlowable.getEddystoneBeaconsInRange().isEmpty()) {
                            boolean screenOn = Util.isScreenOn(BackgroundBeaconService.this);
                            // From Android O_MR1 the stored notification list is cleared only
                            // while the screen is on; on older versions it is cleared whenever no
                            // Eddystone beacons are in range, so a later run can notify again.
                            boolean needScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
                            if (!needScreenOn || screenOn) {
                                notificationListPreferences.edit().clear().apply();
                            }
                        }
                        stopSelf();
                    }
                } else {
                    SharedPreferences.Editor editor = notificationListPreferences.edit();
                    for (NearBeacon beacon : rangedBeacons.allBeacons) {
                        BeaconAttachment attachment = beacon.getBestAvailableAttachment(getApplicationContext());
                        // debugMode bypasses the stored list; otherwise a beacon whose attachment
                        // hash is already stored falls to the repeat branch below.
                        if (debugMode || shouldNotify(attachment)) {
                            if (!beaconsFound.contains(beacon)) {
                                // shouldNotify returns true for a missing attachment or URL, so
                                // this check is what keeps such beacons from producing a
                                // notification.
                                if (attachment != null && attachment.getUrl() != null) {
                                    // Marks this attachment hash as notified; shouldNotify treats
                                    // any stored non-zero value as already shown.
                                    editor.putInt(String.valueOf(attachment.notificationHashCode()), 1);
                                    notificationManager.showNotification(beacon, attachment);
                                    newBeacons = true;
                                    notificationLogBuilder.append("\nShowing notifications for ").append(beacon.getEddystoneURL()).append(" - ").append(attachment.notificationHashCode());
                                } else {
                                    notificationLogBuilder.append("\nNo suitable attachments for ").append(beacon.getEddystoneURL());
                                }
                            }
                        } else {
                            // Reached only when shouldNotify is false, which requires a non-null
                            // attachment with a URL, so notificationHashCode has a receiver here.
                            notificationLogBuilder.append("\nIgnoring repeat notification for ").append(beacon.getEddystoneURL()).append(" - ").append(attachment.notificationHashCode());
                        }
                        beaconsFound.add(beacon);
                    }
                    if (newBeacons) {
                        editor.apply();
                    }
                    int rangeSize = beaconFlowable.getEddystoneBeaconsInRange().size();
                    int inactiveSize = beaconFlowable.getInactiveLinksInRange().size();
                    // Stops once every active beacon in range has been handled or 12 seconds have
                    // passed. For example, with 5 beacons in range and 2 inactive links, the third
                    // distinct beacon found ends the run.
                    if (beaconsFound.size() >= (rangeSize - inactiveSize) || (System.currentTimeMillis() - createdTime > TimeUnit.SECONDS.toMillis(12))) {
                        stopSelf();
                    }
                }
            } else {
                notificationLogBuilder.append("\n\nGot null data");
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request made when the conditions no longer hold stops the service, but execution
        // still reaches startForeground, so the foreground requirement of that start is met.
        if (!BackgroundBeaconService.shouldStart(this)) {
            notificationLogBuilder.append("\nStopping from onStartCommand");
            stopSelf();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, notificationManager.getForegroundNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        notificationLogBuilder.append("\n\nDestroyed at ").append(System.currentTimeMillis());
        // Writes the whole run's log, from the start line to this destroy line, to the file named
        // by Constants.
        Util.saveLogToDisk(this, Constants.NOTIFICATION_LOG_FILE_NAME, notificationLogBuilder.toString());
        if (beaconFlowable != null) {
            // This teardown runs only if initObserver ran, which happens only on the start path of
            // onCreate.
            beaconFlowable.stop(Util.isAppIsInBackground(this));
            if (beaconDisposable != null && !beaconDisposable.isDisposed()) {
                beaconDisposable.dispose();
            }
            // Restores default RxJava error handling, undoing the handler installed in onCreate.
            RxJavaPlugins.setErrorHandler(null);
            if (Util.isRalreNor(this)) {
                RalreNor.observing = false;
            }
        }
        stopForeground(true);
        super.onDestroy();
        isAlive = false;
    }

    /**
     * Returns false without sending an intent when shouldStart rejects the launch. On Android O
     * and later it uses startForegroundService, which is why onCreate and onStartCommand both call
     * startForeground.
     */
    public static boolean start(Context context) {
        if (!shouldStart(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, BackgroundBeaconService.class));
        } else {
            context.startService(new Intent(context, BackgroundBeaconService.class));
        }
        return true;
    }

    /**
     * Gathers the live inputs (preferences, host check, current error, background state) for the
     * overload below, which takes them as parameters.
     */
    private static boolean shouldStart(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Constants.RALRENOR_PREFS, MODE_PRIVATE);
        boolean isRalreNor = Util.isRalreNor(context);
        @ErrorType int error = Util.getError(context);
        boolean inBackground = Util.isAppIsInBackground(context);
        return BackgroundBeaconService.shouldStart(sp, error, inBackground, isRalreNor);
    }

    /**
     * True only if background notifications are enabled, a token exists, the error is NONE and the
     * app is in the background. A RalreNor host counts as enabled with a token. The error is
     * checked and logged only when both are present.
     */
    static boolean shouldStart(SharedPreferences sp, @ErrorType int error, boolean isAppInBackground, boolean isRalreNor) {
        boolean backgroundEnabled = sp.getBoolean(Constants.PREF_BACKGROUND_ENABLED, false);
        String token = sp.getString(Constants.PREF_TOKEN, null);
        boolean haveToken = token != null;
        if (isRalreNor) {
            backgroundEnabled = true;
            haveToken = true;
        }

        boolean hasError = false;
        if (backgroundEnabled) {
            if (haveToken) {
                hasError = error != ErrorType.NONE;
                if (hasError) {
                    // The message is looked up in Constants.errorMessages by the ErrorType value.
                    Logger.error("Background scanning: " + Constants.errorMessages.get(error));
                }
            } else {
                Logger.error("Background scanning: SDK not initialized");
            }
        }

        return backgroundEnabled && haveToken
                && !hasError
                && isAppInBackground;
    }

    private boolean shouldNotify(BeaconAttachment attachment) {
        return shouldNotify(notificationListPreferences, attachment);
    }

    /**
     * Takes the preferences as a parameter so it can run without a service instance; a missing
     * entry reads as 0 and counts as not yet notified.
     */
    static boolean shouldNotify(SharedPreferences notificationListPreferences, BeaconAttachment attachment) {
        if (attachment == null || attachment.getUrl() == null) {
            // Null attachments pass here so that the caller's loop reaches its own attachment
            // check and logs them as having no suitable attachment.
            return true;
        }
        final int lastNotification = notificationListPreferences.getInt(String.valueOf(attachment.notificationHashCode()), 0);
        return lastNotification == 0;
    }

    private Consumer<Throwable> errorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            // Errors that arrive after onDestroy are dropped instead of calling stopSelf on a
            // destroyed service.
            if (isAlive) {
                notificationLogBuilder.append("\n\nSocket error: ").append(Arrays.toString(throwable.getStackTrace()));
                Logger.error("BackgroundBeaconService: " + throwable.getMessage());
                stopSelf();
            }
        }
    };
    private Runnable jamChecker = new Runnable() {
        @Override
        public void run() {
            // Also guarded by isAlive, so the delayed run posted in onCreate does nothing if the
            // service already stopped.
            if (isAlive) {
                if (notificationLogBuilder != null) {
                    notificationLogBuilder.append("\n\nForce killing service");
                }
                stopSelf();
            }
        }
    };

    /**
     * Builds the chain scanner, ScannerFlowable, BeaconFlowable. The flowable also receives a
     * socket made from the stored token and the device id, plus the injected cache and Gson, and
     * beaconConsumer reads its range counts from it.
     */
    private void initObserver() {
        BeaconstacScanner scanner = new BeaconstacScanner(this);
        scanner.setCallbackInterval(TimeUnit.SECONDS.toMillis(4));
        ScannerFlowable scannerFlowable = new ScannerFlowable(scanner);
        String deviceId = Util.getDeviceId(this);
        beaconFlowable = new BeaconFlowable(RalreNor.makeSocket(token, deviceId), scannerFlowable, cache, gson);
    }
}
