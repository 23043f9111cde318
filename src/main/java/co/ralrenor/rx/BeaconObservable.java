/*
 * Links a beacon scanner to a socket server and reports which beacons are in range. Each scan
 * batch is checked against an LRU cache of records the server returned. Eddystone beacons missing
 * from the cache are sent to the server as one JSON query, and the replies arrive on the socket's
 * thread, where they are cached and, if active, added to the in-range map. After each batch the
 * observer gets a BeaconUpdate of beacons in range, newly found and gone, and the found and gone
 * lists are then emptied. Subscribing connects the socket, registers listeners and starts the
 * scanner on the io scheduler; stop or dispose disconnects the socket and stops the scanner.
 */
package co.ralrenor.rx;

import android.support.v4.util.LruCache;

import co.ralrenor.BeaconUpdate;
import co.ralrenor.RalreNorBeacon;
import co.ralrenor.utils.Constants;
import co.ralrenor.utils.Logger;

import com.google.gson.Gson;
import com.mobstac.beaconstac.scanner.Beacon;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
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

/**
 * Observable class for physical web
 * Scans for beacons and ask server for required information
 */
@Deprecated
public class BeaconObservable extends Observable<BeaconUpdate> {

    /**
     * Overwritten on each subscribe, so only the latest observer receives updates, completion and
     * errors.
     */
    private Observer<? super BeaconUpdate> observer;
    private Socket socket;
    /**
     * Lookups use namespace followed by instance as the key, while putBeacon stores entries under
     * getEddystoneUID().
     */
    private LruCache<String, RalreNorBeacon> beaconCache;
    /**
     * Holds only active beacons currently in range, keyed by UID; the two lists below hold the
     * changes since the last emission and are emptied after each one.
     */
    private ConcurrentHashMap<String, RalreNorBeacon> beaconMapActual = new ConcurrentHashMap<>();
    private ArrayList<RalreNorBeacon> goneBeacons = new ArrayList<>();
    private ArrayList<RalreNorBeacon> foundBeacons = new ArrayList<>();

    /**
     * True if the observable has been disposed
     */
    public boolean disposed = true;
    /**
     * When true, tells server to not send cached data
     */
    private AtomicBoolean ignoreServerCache = new AtomicBoolean(true);

    private ScannerObservable scannerObservable;
    private Gson gson;

    /**
     * Also serves as the lock object for the shared map, lists and cache.
     */
    public static final String TAG = "BeaconObservable";

    /**
     * @param socket      socket to server
     * @param beaconCache cache for storing received notifications
     * @param gson        gson parser
     */
    public BeaconObservable(Socket socket, ScannerObservable scannerObservable, LruCache<String, RalreNorBeacon> beaconCache, Gson gson) {
        // A null socket is only logged; every later socket use checks for null, so scanning and
        // cache hits still work without a server.
        if (socket == null) {
            Logger.error("Initialised with a null socket");
        } else {
            this.socket = socket;
        }
        this.scannerObservable = scannerObservable;
        this.beaconCache = beaconCache;
        this.gson = gson;
    }

    /**
     * @param observer actual subscriber
     */
    @Override
    protected void subscribeActual(Observer<? super BeaconUpdate> observer) {
        this.observer = observer;

        if (this.socket != null) {
            this.socket.connect();
        }
        this.disposed = false;
        // The first non-empty batch after subscribing asks the server to ignore its cache and
        // emits nothing, then the flag turns false. Example: batch one with two uncached beacons
        // sends ignoreCache true and gives no onNext; batch two sends false and emits.
        ignoreServerCache.set(true);
        Logger.debug("Socket", "Connecting");

        // The observer gets the shared disposable before any listener or scan can call it.
        observer.onSubscribe(disposable);
        if (this.socket != null) {
            this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.debug("Socket", "Connected");
                }
            }).on(Constants.SOCKET_EVENT_BEACON, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Parses the first argument's string form as JSON into a beacon record and
                    // caches it through putBeacon.
                    if (args.length > 0 && args[0] != null) {
                        RalreNorBeacon beacon = gson.fromJson(args[0].toString(), RalreNorBeacon.class);
                        putBeacon(beacon);
                    }
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // A socket disconnect completes the observer.
                    observer.onComplete();
                    Logger.debug("Socket", "Disconnected");
                }
            }).on(Constants.SOCKET_EVENT_EXCEPTION, errorListener)
                    .on(Socket.EVENT_ERROR, errorListener)
                    .on(Socket.EVENT_CONNECT_ERROR, errorListener)
                    .on(Socket.EVENT_CONNECT_TIMEOUT, errorListener);
        } else {
            Logger.error("Subscribed but socket is null");
        }

        // The scanner subscription is not kept; stopping relies on scannerObservable.stop() in the
        // disposable.
        scannerObservable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(scanObserver);

    }

    /**
     * Calls onNext on datasource when scanning, checks cache first and requests server only if
     * required
     */
    private Observer<ArrayList<Beacon>> scanObserver = new Observer<ArrayList<Beacon>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(ArrayList<Beacon> beaconList) {
            // A batch holding one Eddystone beacon is treated as a possible exit. If it is out of
            // range by the five-second (5000 ms) test, it moves from the active map to the gone
            // list and the method returns without emitting, so the gone entry is sent with the
            // next batch.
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

            // Built fresh for each batch from the template, so the observed array starts empty and
            // carries the current ignoreCache value.
            JSONObject query = getQueryJsonObj();
            try {
                JSONArray arr = query.getJSONArray(Constants.SOCKET_BEACON_OBSERVED);
                RalreNorBeacon notification;
                Iterator<Beacon> iter = beaconList.iterator();
                Beacon beacon;
                while (iter.hasNext()) {
                    beacon = iter.next();
                    // Only Eddystone beacons with a namespace, an instance and a URL are looked up
                    // or sent.
                    if (beacon.isEddystone() &&
                            beacon.getNamespace() != null &&
                            beacon.getInstance() != null &&
                            beacon.getUrl() != null) {
                        notification = getNotificationFromCache(beacon.getNamespace(), beacon.getInstance());

                        // A cache miss adds the beacon to the server query. A hit with an active
                        // notification goes into the active map, and into the found list only the
                        // first time it appears there.
                        if (notification == null) {
                            String beaconStr = gson.toJson(new RalreNorBeacon(beacon));
                            arr.put(new JSONObject(beaconStr));
                        } else {
                            synchronized (TAG) {
                                if (notification.getNotification().isActive()) {
                                    if (!beaconMapActual.containsKey(notification.getEddystoneUID())) {
                                        foundBeacons.add(notification);
                                    }
                                    beaconMapActual.put(notification.getEddystoneUID(), notification);
                                }
                            }
                        }
                    }
                }
                // Nothing is sent when every qualifying beacon was a cache hit.
                if (arr.length() > 0 && socket != null) {
                    // only emit if there are any beacons and a socket to send them on
                    socket.emit(Constants.SOCKET_BEACON_OBSERVED, query.toString());
                }
            } catch (JSONException e) {
                // After a JSON failure the method still goes on to the emission block below.
                BeaconObservable.this.observer.onError(e);
            }

            // An empty scan still emits pending found and gone entries, with nothing in range. The
            // socket's thread adds to the found list too, so the lists are copied and cleared under
            // the lock.
            synchronized (TAG) {
                if (beaconList.isEmpty()) {
                    observer.onNext(new BeaconUpdate(new ArrayList<RalreNorBeacon>(), foundBeacons, goneBeacons));
                } else {
                    ArrayList<RalreNorBeacon> beaconsList = new ArrayList<>(beaconMapActual.size());
                    Iterator<Map.Entry<String, RalreNorBeacon>> iterator = beaconMapActual.entrySet().iterator();
                    while (iterator.hasNext()) {
                        beaconsList.add(iterator.next().getValue());
                    }
                    // While the flag is still true, the batch is dropped, but the found and gone
                    // lists are still emptied below.
                    if (!ignoreServerCache.get()) {
                        observer.onNext(new BeaconUpdate(beaconsList, foundBeacons, goneBeacons));
                    }
                    ignoreServerCache.set(false);
                }

                goneBeacons.clear();
                foundBeacons.clear();
            }
        }

        @Override
        public void onError(Throwable e) {
            // Scanner errors reach the observer only while it is not disposed.
            if (!disposed) {
                BeaconObservable.this.observer.onError(e);
            }
        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Get a beacon from cache
     */
    private RalreNorBeacon getNotificationFromCache(String namespace, String beacon) {
        // The lock keeps lookups from running while the socket thread is writing.
        synchronized (TAG) {
            return beaconCache.get(namespace + beacon);
        }
    }

    /**
     * Puts the beacon in cache
     */
    private RalreNorBeacon putBeacon(RalreNorBeacon beacon) {
        // Returns the value that was cached under this UID before, as LruCache.put does.
        String uid = beacon.getEddystoneUID();
        // Inactive entries are cached only; getInactiveLinksInRange reports them. This runs on the
        // socket's thread, so the found list is changed under the lock that the scan batches hold.
        synchronized (TAG) {
            // Inactive records go into the cache only and never into the active map.
            if (beacon.getNotification().isActive()) {
                if (!beaconMapActual.containsKey(uid)) foundBeacons.add(beacon);
                beaconMapActual.put(uid, beacon);
            }
            return beaconCache.put(uid, beacon);
        }
    }

    /**
     * Makes the JSON query to the server
     */
    private JSONObject getQueryJsonObj() {
        JSONObject data = null;
        try {
            data = new JSONObject(Constants.SOCKET_JSON_STRUCTURE);
            data.put("ignoreCache", ignoreServerCache.get());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Disposal class for disposing the subscription
     */
    private Disposable disposable = new Disposable() {
        @Override
        public void dispose() {
            // Setting the flag first makes socket errors and scanner errors that arrive during
            // teardown be ignored.
            disposed = true;
            if (socket != null) {
                socket.disconnect();
            }
            scannerObservable.stop();
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    };

    /**
     * Stops the current scan process, disconnects socket
     */
    public void stop() {
        // Does nothing when already disposed or never subscribed, since the flag starts true.
        if (!disposed) {
            disposable.dispose();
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
            // Reset so that the next non-empty batch asks the server to ignore its cache and again
            // emits nothing.
            ignoreServerCache.set(true);
        }
    }

    /**
     * Sends out a Exception to RxJava Error Handler
     *
     * @param obj if instanceof Exception, error is generated for that class, or if instanceof String error is generated out of it
     */
    private void sendSocketException(Object obj) {
        // Socket errors after disposal are dropped.
        if (disposable.isDisposed()) return;
        Exception exception = null;
        if (obj instanceof Exception) {
            exception = (Exception) obj;
        } else if (obj instanceof String) {
            exception = new Exception((String) obj);
        }

        // Errors go to the global RxJava error handler, not to the observer, and only if a handler
        // is set. The message reads "SocketError: " plus the message and, if present, " - " plus
        // the cause; other argument types are ignored.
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

    //region getters

    public ArrayList<Beacon> getBeaconsInRange() {
        return scannerObservable.getBeaconsInRange();
    }

    public ArrayList<Beacon> getEddystoneBeaconsInRange() {
        return scannerObservable.getEddystoneBeaconsInRange();
    }

    /**
     * Returns a copy, so callers cannot change the active map.
     */
    public ArrayList<RalreNorBeacon> getActiveLinksInRange() {
        return new ArrayList<>(beaconMapActual.values());
    }

    /**
     * Reads a snapshot of the whole cache, so inactive records are listed even for beacons that
     * have left range, until the cache is cleared or evicts them.
     */
    public ArrayList<RalreNorBeacon> getInactiveLinksInRange() {
        ArrayList<RalreNorBeacon> notificationsList = new ArrayList<>();
        Map<String, RalreNorBeacon> beaconMap = beaconCache.snapshot();

        for (RalreNorBeacon item : beaconMap.values()) {
            if (!item.getNotification().isActive()) {
                notificationsList.add(item);
            }
        }
        return notificationsList;
    }
    //endregion

}
