package co.ralrenor.rx;

import android.support.v4.util.LruCache;

import co.ralrenor.RalreNorBeacon;
import co.ralrenor.models.NearBeacon;
import co.ralrenor.models.RangedBeacons;
import co.ralrenor.utils.Constants;
import co.ralrenor.utils.Logger;

import com.google.gson.Gson;
import com.mobstac.beaconstac.scanner.Beacon;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Observable class for physical web
 */
public class BeaconFlowable extends Flowable<RangedBeacons> {
    /**
     * Also serves as the lock for every cache access below. As a string literal it is interned, so
     * all instances share this one lock, along with any class that locks on an equal literal.
     */
    public static final String TAG = "BeaconObservable";
    /**
     * true if its not part of the observable chain
     */
    public boolean cancelled = true;
    private Subscriber<? super RangedBeacons> subscriber;
    private Socket socket;
    private LruCache<String, NearBeacon> beaconCache;
    private ConcurrentHashMap<String, NearBeacon> beaconMapActual = new ConcurrentHashMap<>();
    private ArrayList<NearBeacon> goneBeacons = new ArrayList<>();
    private ArrayList<NearBeacon> foundBeacons = new ArrayList<>();
    private final CompositeDisposable disposable;
    /**
     * When true, tells server to not send cached data
     */
    private AtomicBoolean ignoreServerCache = new AtomicBoolean(true);
    private ScannerFlowable scannerFlowable;
    private Gson gson;
    /**
     * Static, so all instances share it. A value of 0 means nothing has been cached yet, and
     * staleness is then never reported.
     */
    private static long cacheInitTime;
    private AtomicBoolean fullStop = new AtomicBoolean(false);
    public long scanStartTime;

    /**
     * @param socket      socket to server
     * @param beaconCache cache for storing received notifications
     * @param gson        gson parser
     */
    public BeaconFlowable(Socket socket, ScannerFlowable scannerFlowable, LruCache<String, NearBeacon> beaconCache, Gson gson) {
        if (socket == null) {
            Logger.error("Initialised with a null socket");
        } else {
            this.socket = socket;
        }
        this.scannerFlowable = scannerFlowable;
        this.beaconCache = beaconCache;
        this.gson = gson;
        ignoreServerCache.set(true);

        this.disposable = new CompositeDisposable();
    }

    /**
     * @param subscriber actual subscriber
     */
    @Override
    protected void subscribeActual(Subscriber<? super RangedBeacons> subscriber) {
        // The subscriber receives the subscription before any socket or scan event can reach it.
        this.subscriber = subscriber;
        this.subscriber.onSubscribe(subscription);
        this.scanStartTime = System.currentTimeMillis();
        // The socket connects only when the previous state was cancelled. A second subscription
        // while running reuses the existing connection.
        if (this.cancelled) {
            if (this.socket != null) {
                this.socket.connect();
            }
            Logger.debug("Socket", "Connecting");
        }
        this.cancelled = false;

        // Listeners are attached on every subscription, whether or not connect was called above.
        if (this.socket != null) {
            this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.debug("Socket", "Connected");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // A server disconnect completes the stream.
                    subscriber.onComplete();
                    Logger.debug("Socket", "Disconnected");
                }
            }).on(Constants.SOCKET_EVENT_EXCEPTION, errorListener).on(Constants.SOCKET_EVENT_BEACON, beaconListener)
                    .on(Socket.EVENT_ERROR, errorListener)
                    .on(Socket.EVENT_CONNECT_ERROR, errorListener)
                    .on(Socket.EVENT_CONNECT_TIMEOUT, errorListener);
        } else {
            Logger.error("Subscribed but socket is null");
        }

        // Kept in the composite so that a full stop can drop the scanner subscription.
        disposable.add(scannerFlowable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(scanConsumer, scanErrorConsumer));
    }

    /**
     * Calls onNext on datasource when scanning, checks cache first and requests server only if
     * required
     */
    private Consumer<ArrayList<Beacon>> scanConsumer = new Consumer<ArrayList<Beacon>>() {
        @Override
        public void accept(@NonNull ArrayList<Beacon> beaconList) throws Exception {
            // A one-element list is a range update for a single beacon. If that beacon has not
            // been seen for 5 s (5,000 ms), it moves from the active map to the gone list and the
            // method returns without emitting. The gone entry is then delivered with the next
            // emitted batch.
            if (beaconList.size() == 1) {
                Beacon beacon = beaconList.get(0);
                if (beacon.isEddystone() &&
                        beacon.getNamespace() != null &&
                        beacon.getInstance() != null) {
                    String eddystoneUID = beacon.getNamespace() + beacon.getInstance();
                    if (beacon.isOutOfRange(TimeUnit.SECONDS.toMillis(5))) {
                        synchronized (TAG) {
                            if (beaconMapActual.containsKey(eddystoneUID)) {
                                goneBeacons.add(beaconMapActual.remove(eddystoneUID));
                            }
                        }
                        return;
                    }
                }
            }

            // The query's ignoreCache mirrors the flag as it stands when this batch starts.
            JSONObject query = getQueryJsonObj();
            try {
                JSONArray observedBeaconsArr = query.getJSONArray(Constants.SOCKET_BEACON_OBSERVED);
                NearBeacon notification;
                Iterator<Beacon> iter = beaconList.iterator();
                Beacon beacon;
                while (iter.hasNext()) {
                    beacon = iter.next();
                    // Non-Eddystone beacons and beacons without a URL are neither queried nor
                    // added to the active map.
                    if (beacon.isEddystone() &&
                            beacon.getNamespace() != null &&
                            beacon.getInstance() != null &&
                            beacon.getUrl() != null) {
                        notification = getNotificationFromCache(beacon.getNamespace(), beacon.getInstance());

                        // On a cache miss the beacon is sent to the server, and the answer returns
                        // through the notification listener into putBeacon. On a hit, only entries
                        // with active attachments join the active map, and only the first sighting
                        // counts as found.
                        if (notification == null) {
                            String beaconStr = gson.toJson(new RalreNorBeacon(beacon));
                            observedBeaconsArr.put(new JSONObject(beaconStr));
                        } else {
                            synchronized (TAG) {
                                if (notification.getAttachments() != null && notification.getAttachments().isActive()) {
                                    if (!beaconMapActual.containsKey(notification.getEddystoneUID())) {
                                        foundBeacons.add(notification);
                                    }
                                    beaconMapActual.put(notification.getEddystoneUID(), notification);
                                }
                            }
                        }
                    }
                }
                if (observedBeaconsArr.length() > 0 && socket != null) {
                    // only emit if there are any beacons and a socket to send them on
                    socket.emit(Constants.SOCKET_BEACON_OBSERVED, query.toString());
                }
            } catch (JSONException e) {
                subscriber.onError(e);
            }

            // An empty scan still emits, with nothing in range but with any pending found and gone
            // entries. The socket's thread adds to the found list too, so the lists are copied
            // and cleared under the lock.
            synchronized (TAG) {
                if (beaconList.isEmpty()) {
                    subscriber.onNext(new RangedBeacons(new ArrayList<NearBeacon>(), foundBeacons, goneBeacons));
                } else {
                    ArrayList<NearBeacon> beaconsList = new ArrayList<>(beaconMapActual.size());
                    Iterator<Map.Entry<String, NearBeacon>> iterator = beaconMapActual.entrySet().iterator();
                    while (iterator.hasNext()) {
                        beaconsList.add(iterator.next().getValue());
                    }
                    // The first non-empty batch after construction or clearCache is not emitted. After
                    // that the flag is false, so queries send ignoreCache false and every batch is
                    // emitted. Example: after clearCache, batch 1 sends ignoreCache true and emits
                    // nothing; batch 2 sends false and emits.
                    if (!ignoreServerCache.get()) {
                        subscriber.onNext(new RangedBeacons(beaconsList, foundBeacons, goneBeacons));
                    }
                    ignoreServerCache.set(false);
                }

                // Found and gone hold only the changes since the last emission.
                goneBeacons.clear();
                foundBeacons.clear();
            }
        }
    };

    /**
     * Scanner errors reach the subscriber only while it is subscribed.
     */
    private Consumer<Throwable> scanErrorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(@NonNull Throwable throwable) throws Exception {
            if (!cancelled) {
                subscriber.onError(throwable);
            }
        }
    };

    /**
     * Get a beacon from cache
     */
    private NearBeacon getNotificationFromCache(String namespace, String beacon) {
        // Shares the TAG lock with putBeacon and clearCache.
        synchronized (TAG) {
            return beaconCache.get(namespace + beacon);
        }
    }

    /**
     * Puts the beacon in cache, recording the cache start time when the cache is empty
     */
    private NearBeacon putBeacon(NearBeacon beacon) {
        // The 30-minute staleness window starts when the first entry enters an empty cache. After
        // clearCache, the next put restarts it.
        if (beaconCache.size() == 0) {
            cacheInitTime = System.currentTimeMillis();
        }
        String uid = beacon.getEddystoneUID();
        // Inactive entries are cached but stay out of the active map; getInactiveLinksInRange
        // reports them. This runs on the socket's thread, so the found list is changed under the
        // lock that the scan batches hold.
        synchronized (TAG) {
            if (beacon.getAttachments() != null && beacon.getAttachments().isActive()) {
                if (!beaconMapActual.containsKey(uid)) foundBeacons.add(beacon);
                beaconMapActual.put(uid, beacon);
            }
            return beaconCache.put(uid, beacon);
        }
    }

    /**
     * Clears the cache for notifications if the notifications are too old
     *
     * @return true if cache was cleared, false otherwise
     */
    public boolean evictCacheIfStale() {
        long diff = System.currentTimeMillis() - cacheInitTime;
        // Example: with the first entry cached at t = 0, any check at t ≥ 1,800,000 ms (30 min)
        // clears the cache. A cacheInitTime of 0 means nothing was cached, so the result is false.
        if (diff >= TimeUnit.MINUTES.toMillis(30) && cacheInitTime > 0) {
            clearCache();
            return true;
        }
        return false;
    }

    /**
     * Makes the JSON query to the server
     */
    private JSONObject getQueryJsonObj() {
        JSONObject data = null;
        try {
            // The template's ignoreCache is replaced by the current flag value.
            data = new JSONObject(Constants.SOCKET_JSON_STRUCTURE);
            data.put("ignoreCache", ignoreServerCache.get());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Subscription class to cleanup the stuff once finished
     */
    private Subscription subscription = new Subscription() {
        // Demand is not tracked, so batches are delivered as the scanner produces them.
        @Override
        public void request(long n) {
        }

        @Override
        public void cancel() {
            // Teardown happens only when stop(true) has set fullStop. A plain downstream cancel
            // leaves the socket and scanner running and cancelled false. The flag resets
            // afterwards, so each full stop needs a new stop(true).
            if (fullStop.get()) {
                cancelled = true;
                if (socket != null) {
                    socket.disconnect();
                }
                scannerFlowable.stop();
                disposable.clear();
            }
            fullStop.set(false);
        }
    };

    /**
     * Stops the current scan process, disconnects socket
     */
    public void stop() {
        stop(true);
    }

    /**
     * Stop the scanner & socket
     *
     * @param fullStop true to stop scanner & socket
     */
    public void stop(boolean fullStop) {
        // Reset even when nothing is running.
        scanStartTime = 0;
        this.fullStop.set(fullStop);
        // With fullStop false, cancel only resets the flag, so the socket and scanner keep
        // running.
        if (!cancelled) {
            subscription.cancel();
        }
    }

    /**
     * Clears the cache for the beacon links in range
     */
    public void clearCache() {
        synchronized (TAG) {
            beaconMapActual.clear();
            goneBeacons.clear();
            foundBeacons.clear();
            beaconCache.evictAll();
            // Set inside the lock together with eviction, so the next batch asks the server for
            // fresh data and is not emitted.
            ignoreServerCache.set(true);
        }
    }

    /**
     * Sends out a Exception to RxJava Error Handler
     *
     * @param obj if instanceof Exception, error is generated for that class, or if instanceof String error is generated out of it
     */
    private void sendSocketException(Object obj) {
        // Socket errors arriving after cancellation are dropped.
        if (cancelled) return;
        Exception exception = null;
        if (obj instanceof Exception) {
            exception = (Exception) obj;
        } else if (obj instanceof String) {
            exception = new Exception((String) obj);
        }

        // Forwarded only when a global RxJava error handler is installed. Arguments that are
        // neither an Exception nor a String are dropped. The message keeps the cause text, as in
        // "SocketError: msg - cause".
        if (RxJavaPlugins.getErrorHandler() != null && exception != null) {
            StringBuilder logStr = new StringBuilder();
            logStr.append("SocketError: ").append(exception.getMessage());
            if (exception.getCause() != null) {
                logStr.append(" - ").append(exception.getCause().toString());
            }
            RxJavaPlugins.onError(new IllegalStateException(logStr.toString()));
        }
    }

    /**
     * Listener to listen for an Error/Exception from socket
     */
    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args.length > 0 && args[0] != null) {
                sendSocketException(args[0]);
            }
        }
    };

    /**
     * Listens to server for notification & stores it into the cache
     */
    private Emitter.Listener beaconListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args.length > 0 && args[0] != null) {
                // The payload is parsed from the first argument's string form.
                NearBeacon beacon = gson.fromJson(args[0].toString(), NearBeacon.class);
                putBeacon(beacon);
            }
        }
    };

    //region getters

    public ArrayList<Beacon> getBeaconsInRange() {
        return scannerFlowable.getBeaconsInRange();
    }

    public ArrayList<Beacon> getEddystoneBeaconsInRange() {
        return scannerFlowable.getEddystoneBeaconsInRange();
    }

    public ArrayList<NearBeacon> getActiveLinksInRange() {
        // Returns a copy, so callers cannot alter the active map.
        return new ArrayList<>(beaconMapActual.values());
    }

    public ArrayList<NearBeacon> getInactiveLinksInRange() {
        ArrayList<NearBeacon> notificationsList = new ArrayList<>();
        // snapshot copies the cache contents, so the loop runs without holding the cache lock.
        Map<String, NearBeacon> beaconMap = beaconCache.snapshot();

        for (NearBeacon item : beaconMap.values()) {
            if (item.getAttachments() == null || !item.getAttachments().isActive()) {
                notificationsList.add(item);
            }
        }
        return notificationsList;
    }
    //endregion
}
