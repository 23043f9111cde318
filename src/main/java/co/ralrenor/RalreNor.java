/*
 * Builds and runs a beacon scanning session. The Builder reads credentials from the app manifest.
 * The constructor injects dependencies, saves the background notification setting and, when no
 * token is stored in the private preferences, authenticates asynchronously through the Retrofit
 * API. startScanning takes one of two listener kinds, each with its own pipeline: the deprecated
 * listener drives a BeaconObservable and the other drives a BeaconFlowable, both subscribed on the
 * IO scheduler and delivered on the main thread. A scan requested before a token exists only sets
 * the observing flag, and the auth callback later calls startScanning again with the stored
 * listener.
 */
package co.ralrenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import co.ralrenor.di.DaggerInjector;
import co.ralrenor.models.NearBeacon;
import co.ralrenor.models.RangedBeacons;
import co.ralrenor.rx.BeaconFlowable;
import co.ralrenor.rx.BeaconObservable;
import co.ralrenor.rx.ScannerFlowable;
import co.ralrenor.rx.ScannerObservable;
import co.ralrenor.utils.Constants;
import co.ralrenor.utils.Logger;
import co.ralrenor.utils.Util;

import com.google.gson.Gson;
import com.mobstac.beaconstac.scanner.BeaconstacScanner;
import com.mobstac.beaconstac.scanner.ScannerException;
import com.mobstac.beaconstac.scanner.utils.Preconditions;

import dagger.Lazy;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The core RalreNor object
 */

public final class RalreNor {
    /**
     * Gson, Retrofit and the two caches are filled by the Dagger component at the start of the
     * constructor; they are package-visible because the members injector assigns them directly.
     */
    @Inject
    Gson gson;
    @Inject
    Retrofit retrofit;
    /**
     * Each Lazy creates its cache on the first get and returns that same cache afterwards; this
     * one serves the deprecated listener pipeline, the next one serves the NearBeaconListener
     * pipeline.
     */
    @Deprecated
    @Inject
    Lazy<LruCache<String, RalreNorBeacon>> lazyCacheInjector;
    @Inject
    Lazy<LruCache<String, NearBeacon>> nearBeaconCache;

    private RalreNor(Builder builder) {
        // Injection must come first, since retrofit is used below to build the API service.
        DaggerInjector.getComponent().inject(this);
        context = builder.context;
        backgroundNotificationsEnabled = builder.backgroundNotificationsEnabled;
        auth = builder.auth;
        this.callbackInterval = builder.callbackInterval;
        // A token stored by an earlier successful authentication lets this instance skip the
        // network call.
        sharedPreferences = context.getSharedPreferences(Constants.RALRENOR_PREFS, Context.MODE_PRIVATE);
        token = sharedPreferences.getString(Constants.PREF_TOKEN, null);
        new NotificationManager(context).createNotificationChannel();
        // One editor carries both the background flag and the token, so both are saved by the
        // apply calls below or in the response callback.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // With commit false the background flag is not applied on its own but together with the
        // rest of this editor.
        updateBackgroundBehaviour(editor, false);
        TaskRemoveListenerService.start(context);

        RalreNorApiService service = retrofit.create(RalreNorApiService.class);

        // Without a token the auth request is sent and the constructor returns before it
        // completes; a startScanning call in the meantime only marks observing.
        if(token == null) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                // Only the first organization is sent; build has already rejected a null or empty
                // list.
                map.put(Constants.AUTH_HEADER_ORG, auth.getOrganizations().get(0));

                String key = String.format(Constants.AUTH_TOKEN_FORMAT, auth.getRalreNorToken());
                Call<RalreNorAuth> call = service.authenticate(key, map);

                call.enqueue(new Callback<RalreNorAuth>() {
                    @Override
                    public void onResponse(@NonNull Call<RalreNorAuth> call, @NonNull Response<RalreNorAuth> response) {
                        // Only a 200 with a non-null body counts as success; any other status, or
                        // a 200 without a body, goes to the else branch and is reported with
                        // AUTH_ERROR.
                        if (response.code() == 200 && response.body() != null) {
                            Logger.debug("RalreNor Auth: ", "Success");
                            token = response.body().getRalreNorToken();
                            editor.putString(Constants.PREF_TOKEN, token);
                            // If startScanning ran while the token was missing, it runs again now
                            // with the stored listener, the deprecated one first, so the pipeline
                            // is built with the new token.
                            if (observing) {
                                if (ralreNorListener != null) {
                                    startScanning(ralreNorListener);
                                } else if (nearBeaconListener != null) {
                                    startScanning(nearBeaconListener);
                                }
                            }
                            // Saves the token so the next constructor finds it in preferences.
                            editor.apply();

                        } else {
                            // When the response carries no status message, the error text falls
                            // back to "Invalid token".
                            String message = "Invalid token";
                            if(response.message() != null && response.message().length() > 0) {
                                message = response.message();
                            }
                            String error = "Authentication failed: " + message;
                            Logger.error(error);

                            reportError(new RalreNorException(error, RalreNorException.ErrorCodes.AUTH_ERROR));

                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<RalreNorAuth> call, @NonNull Throwable t) {
                        // A network failure reaches the registered listener, without a code.
                        String error = "Authentication failed: " + t.getMessage();
                        Logger.error(error);
                        reportError(new RalreNorException(error, t));
                    }
                });

            } catch (Exception e) {
                // Any exception thrown while building or enqueuing the request is only printed,
                // and no listener is told.
                e.printStackTrace();
            } finally {
                // The editor is applied whether or not the request could be sent, so the
                // background flag is saved either way; the token is applied later by the callback.
                editor.apply();
            }
        } else {
            editor.apply();
        }
    }

    /**
     * Collects options for a RalreNor instance; credentials are not set here but read from the
     * manifest in build.
     */
    public static final class Builder {
        Context context = null;
        boolean backgroundNotificationsEnabled = false;
        RalreNorAuth auth = null;
        /**
         * The default interval is 5 seconds, held in milliseconds (5000).
         */
        long callbackInterval = TimeUnit.SECONDS.toMillis(5);

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * @param state Enable or Disable notifications when the app is in background (killed or not in foreground).
         *              <p>
         */
        public Builder setBackgroundNotificationsEnabled(boolean state) {
            this.backgroundNotificationsEnabled = state;
            return this;
        }

        /**
         * By default RalreNor library provides updates every 5 seconds. Use this method to override
         * your custom time. Maximum time is 15 seconds.
         *
         * @param time callback interval in seconds
         */
        public Builder setCallBackInterval(int time) {
            // The accepted range is 0 to 15 seconds inclusive; for example 10 is stored as 10000
            // ms, while 16 or -1 throws.
            if (time < 0) {
                throw new RalreNorException("Setting a negative time value can create branches in time! Unstable dimensional openings. Spatial paradoxes! Time loops!");
            } else if (time > 15) {
                throw new RalreNorException("Callback interval can't be more than 15 seconds");
            }
            this.callbackInterval = TimeUnit.SECONDS.toMillis(time);
            return this;
        }

        public RalreNor build() throws RalreNorException {
            // The auth is always taken from the manifest, replacing whatever the field held
            // before.
            auth = Util.getTokenFromManifest(context);

            // The constructor reads the first organization, so a null token, a null list or an
            // empty list is rejected here before any instance exists.
            if (auth == null || auth.getRalreNorToken() == null || auth.getOrganizations() == null ||
                    auth.getOrganizations().isEmpty()) {
                throw new RalreNorException(Constants.EXCEPTION_NO_TOKEN);
            }

            return new RalreNor(this);
        }
    }

    private boolean backgroundNotificationsEnabled = false;
    private RalreNorAuth auth = null;
    private String token;
    private long callbackInterval = TimeUnit.SECONDS.toMillis(5);
    /**
     * At most one of the two listener fields is set at a time, because each startScanning throws
     * when the other kind is already registered.
     */
    @Deprecated
    private RalreNorListener ralreNorListener;
    private NearBeaconListener nearBeaconListener;
    @Deprecated
    private BeaconObservable beaconObservable;
    private BeaconFlowable beaconFlowable;
    /**
     * Holds the flowable subscription so stopScanning can dispose it; the observable path keeps no
     * disposable.
     */
    private Disposable beaconFlowableDisposable;
    /**
     * Static, so the flag is shared by every RalreNor instance in the process.
     */
    static boolean observing;
    private SharedPreferences sharedPreferences;

    private Context context = null;

    /**
     * Returns the first problem found, checked in order: scanner preconditions, then the app being
     * in the background, then a nonzero Util.getError code whose message comes from
     * Constants.errorMessages; returns null when none applies.
     */
    private final RalreNorException checkScannerPreExceptions() {
        RalreNorException exception = checkInitialPreconditions(context);
        if (exception != null) {
            return exception;
        }

        int error = Util.getError(context);

        if (Util.isAppIsInBackground(context)) {
            exception = new RalreNorException("Scanner cannot be started while the app is in the background");
        } else if (error != 0) {
            exception = new RalreNorException(Constants.errorMessages.get(error));
        }
        return exception;
    }

    /**
     * Starts scanning for BLE (eddystone) beacons in the nearby area.
     * Every time a beacon in the allBeacons list changes, the onUpdate interface method
     * is called. Errors found before scanning starts are passed to the listener's onError.
     * Use {@link Builder#setCallBackInterval(int)} to change the callback interval.
     *
     * @param listener
     * @throws IllegalStateException if scanning was already started with a {@link NearBeaconListener}
     * @throws RalreNorException      if the listener is null
     */
    @Deprecated
    public void startScanning(RalreNorListener listener) {
        // Preconditions are computed before the listener checks but reported only after them,
        // through the listener.
        RalreNorException exception = checkScannerPreExceptions();

        if (nearBeaconListener != null) {
            throw new IllegalStateException("Scanner is already running");
        } else if (listener == null) {
            throw new RalreNorException("Listener can't be null");
        } else if (exception != null) {
            // Reporting the precondition error does not stop the method; the listener is still
            // stored and the steps below still run.
            listener.onError(exception);
        }

        // The listener must be stored before initObserver, which picks the pipeline by which
        // listener field is set.
        this.ralreNorListener = listener;

        // The pipeline is built once, and only with a token, because the socket query carries it.
        if (beaconObservable == null && token != null) {
            initObserver();
        }

        // Set even while waiting for auth, so the auth callback knows to call startScanning again.
        observing = true;

        if (token == null) {
            Logger.warning("RalreNor Auth: Waiting for auth to complete");
        } else {
            // Subscribes only when the observable reports disposed, so a second call on a running
            // pipeline adds no subscriber.
            if (beaconObservable.disposed) {
                beaconObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        }
    }

    /**
     * Forwards each update from the deprecated pipeline in the order found, lost, then the full
     * list; updates arriving after stopScanning cleared the listener are dropped.
     */
    @Deprecated
    private Observer<BeaconUpdate> observer = new Observer<BeaconUpdate>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(BeaconUpdate current) {
            if (ralreNorListener != null) {
                ralreNorListener.onBeaconFound(current.foundBeacons);
                ralreNorListener.onBeaconLost(current.lostBeacons);
                ralreNorListener.onUpdate(current.allBeacons);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (ralreNorListener != null) {
                // Only the message of the stream error is passed on; its type and cause are
                // dropped.
                ralreNorListener.onError(new RalreNorException(e.getMessage()));
            }
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Starts scanning for BLE (eddystone) beacons in the nearby area.
     * Every time a beacon in the allBeacons list changes, the onUpdate interface method
     * is called. Errors found before scanning starts are passed to the listener's onError.
     * Use {@link Builder#setCallBackInterval(int)} to change the callback interval.
     *
     * @param listener
     * @throws IllegalStateException if scanning was already started with a {@link RalreNorListener}
     * @throws RalreNorException      if the listener is null
     */
    public void startScanning(NearBeaconListener listener) {
        RalreNorException exception = checkScannerPreExceptions();

        if (ralreNorListener != null) {
            throw new IllegalStateException("Scanner is already running");
        } else if (listener == null) {
            throw new RalreNorException("Listener can't be null");
        } else if (exception != null) {
            listener.onError(exception);
        }

        this.nearBeaconListener = listener;

        if (beaconFlowable == null && token != null) {
            initObserver();
        }

        observing = true;

        if (token == null) {
            Logger.warning("RalreNor Auth: Waiting for auth to complete");
        } else {
            // A new subscription is made only when the flowable reports cancelled, and its
            // disposable is kept for stopScanning.
            if (beaconFlowable.cancelled) {
                beaconFlowableDisposable = beaconFlowable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(beaconConsumer, errorConsumer);
            }
        }
    }

    /**
     * Stops the RalreNor scanner and removes the registered listeners.
     **/
    public void stopScanning() {
        // Listeners are cleared first, so updates or errors still in flight are dropped by the
        // null checks in the observer and consumers.
        ralreNorListener = null;
        nearBeaconListener = null;
        if (beaconFlowableDisposable != null) {
            beaconFlowableDisposable.dispose();
        }
        // Only one pipeline is stopped, the observable taking precedence when both fields are set.
        if (observing) {
            if (beaconObservable != null)
                beaconObservable.stop();
            else if (beaconFlowable != null)
                beaconFlowable.stop();
        }

        // Clearing the static flag makes isScanning false for every instance.
        observing = false;
    }

    /**
     * Call this function with `true` in order to enable the multiple notification feature of RalreNor.
     * Once enabled you should start getting notifications when you are near a device marked
     * physical web. By default it is disabled.
     *
     * @param state Enable or disable notifications
     */
    public void enableBackgroundNotifications(boolean state) {
        // The field is set first because updateBackgroundBehaviour reads it; commit true then
        // applies the preference right away.
        this.backgroundNotificationsEnabled = state;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        updateBackgroundBehaviour(editor, true);
    }

    public void clearNotificationCache() {
        // Clears the stored list of shown notifications, then the beacon cache of the active
        // pipeline; before the pipeline exists the injected cache is evicted directly, which Lazy
        // creates first. With no listener only the preferences are cleared.
        SharedPreferences notificationListPreferences = context.getSharedPreferences(Constants.PREFERENCE_LAST_NOTIFICATION_LIST,
                Context.MODE_PRIVATE);
        notificationListPreferences.edit().clear().apply();
        if (ralreNorListener != null) {
            if (beaconObservable != null) {
                beaconObservable.clearCache();
            } else {
                lazyCacheInjector.get().evictAll();
            }
        } else if (nearBeaconListener != null) {
            if (beaconFlowable != null) {
                beaconFlowable.clearCache();
            } else {
                nearBeaconCache.get().evictAll();
            }
        }
    }

    public void enableNotificationDebugMode(boolean state) {
        // This goes to the default shared preferences, not to "ralrenor_preferences".
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPreferences.edit().putBoolean(Constants.PREF_DEBUG_MODE, state).apply();
    }

    /**
     * Subscribes or unsubscribes the nearby-beacon receiver and, on Lollipop (API 21) and later,
     * schedules or cancels the background job to match the flag; with commit false the caller must
     * apply the editor.
     */
    private void updateBackgroundBehaviour(SharedPreferences.Editor editor, boolean commit) {
        editor.putBoolean(Constants.PREF_BACKGROUND_ENABLED, backgroundNotificationsEnabled);
        if (backgroundNotificationsEnabled) {
            NearbyBeaconReceiver.subscribe(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BackgroundJobService.schedule(context);
            }
        } else {
            NearbyBeaconReceiver.unsubscribe(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BackgroundJobService.unSchedule(context);
            }
        }
        if (commit) {
            editor.apply();
        }
    }

    /**
     * @return True if scanner is in use, false if it is not
     */
    public boolean isScanning() {
        // True from the first startScanning call, even while authentication is pending, until
        // stopScanning; the flag is shared by all instances.
        return observing;
    }

    /**
     * If the app called enableBackgroundNotifications(true) then this
     * flag will be true and false if otherwise.
     *
     * @return Background Notification flag
     */
    public boolean isBackgroundNotificationEnabled() {
        // Reads the saved preference rather than the field, so it reflects the last applied value,
        // which can outlast this instance.
        return sharedPreferences.getBoolean(Constants.PREF_BACKGROUND_ENABLED, false);
    }

    /**
     * Builds one scanner with the configured interval and wraps it in the pipeline that matches
     * the registered listener; with no listener no pipeline is built. The socket carries the
     * current token and the device id.
     */
    private void initObserver() {
        BeaconstacScanner scanner = new BeaconstacScanner(context);
        scanner.setCallbackInterval(callbackInterval);

        if(ralreNorListener != null) {
            ScannerObservable scannerObservable = new ScannerObservable(scanner);
            beaconObservable = new BeaconObservable(makeSocket(token, Util.getDeviceId(context)),
                    scannerObservable, lazyCacheInjector.get(), gson);
        } else if (nearBeaconListener != null) {
            ScannerFlowable scannerFlowable = new ScannerFlowable(scanner);
            beaconFlowable = new BeaconFlowable(makeSocket(token, Util.getDeviceId(context)),
                    scannerFlowable, nearBeaconCache.get(), gson);
        }
        // Installs errorConsumer as the process-wide RxJava error handler, so undeliverable errors
        // from any stream reach this instance's listener.
        RxJavaPlugins.setErrorHandler(errorConsumer);
    }

    /**
     * Tells the registered listener, the deprecated one first; without a listener nobody is told.
     */
    private void reportError(RalreNorException exception) {
        if (ralreNorListener != null) {
            ralreNorListener.onError(exception);
        } else if (nearBeaconListener != null) {
            nearBeaconListener.onError(exception);
        }
    }

    /**
     * Whichever listener is registered is told. It is posted to the main looper because this may
     * run off the main thread as the global RxJava handler, and a listener that stopScanning has
     * removed by then is not told.
     */
    private Consumer<Throwable> errorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(final Throwable throwable) throws Exception {
            if (ralreNorListener != null || nearBeaconListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        reportError(new RalreNorException(throwable.getMessage()));
                    }
                });
            }
        }
    };

    /**
     * Builds a websocket-only Socket.IO client whose query carries the token, when present, and
     * the device id; returns null if the URL cannot be parsed.
     */
    static Socket makeSocket(String ralreNorToken, String deviceId) {
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.timeout = -1;
        String query = "";
        if (ralreNorToken != null) {
            query += String.format(Constants.SOCKET_TOKEN_QUERY_FORMAT, ralreNorToken);
        }
        // With a token the query becomes the token part, "&", then the device part; without one,
        // the query is empty here and only the device part follows.
        if (!query.isEmpty()) {
            query += "&";
        }
        query += String.format(Constants.SOCKET_DEVICE_ID_QUERY_FORMAT, deviceId);

        options.query = query;
        try {
            // The server URL comes from the "co.ralrenor.socket_url" system property, falling back
            // to a built-in default.
            return IO.socket(System.getProperty("co.ralrenor.socket_url", "https://sdk-backend.example"), options);
        } catch (URISyntaxException e) {
            Logger.error("SocketInitError " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns a scanner library precondition failure into a RalreNorException with the same message
     * and error code; returns null when the scanner reports no failure.
     */
    private RalreNorException checkInitialPreconditions(Context context) {
        RalreNorException exception = null;
        ScannerException scannerException = Preconditions.checkInitialPreconditions(context);
        if (scannerException != null)
            exception = new RalreNorException(scannerException.getMessage(), scannerException.getErrorCode());
        return exception;
    }

    /**
     * Delivers flowable updates to nearBeaconListener in the order found, lost, then all; null
     * updates are ignored.
     */
    protected Consumer<RangedBeacons> beaconConsumer = new Consumer<RangedBeacons>() {
        @Override
        public void accept(RangedBeacons current) {
            if (current == null) {
                return;
            }

            // Hold back empty updates for the first 12 seconds while active beacons are still in range
            if (current.allBeacons.isEmpty()) {
                // Example: the scan started 5 seconds ago with 3 Eddystone beacons in range and 1
                // inactive link, so the empty update is held back; if all 3 links were inactive,
                // or 12 seconds had passed, it would be delivered.
                int eBeacons = beaconFlowable.getEddystoneBeaconsInRange().size();
                boolean isAnyBeaconFound = eBeacons > 0;
                boolean areAllLinksInactive = (beaconFlowable.getInactiveLinksInRange().size() == eBeacons);

                if (isAnyBeaconFound && !areAllLinksInactive
                        && (System.currentTimeMillis() - beaconFlowable.scanStartTime <
                        TimeUnit.SECONDS.toMillis(12L))) {
                    return;
                }
            }
            nearBeaconListener.onBeaconFound(current.foundBeacons);
            nearBeaconListener.onBeaconLost(current.lostBeacons);
            nearBeaconListener.onUpdate(current.allBeacons);
        }
    };
}
