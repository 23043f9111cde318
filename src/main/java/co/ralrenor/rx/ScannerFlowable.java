/*
 * Turns a beacon scanner into a Flowable that sends each scan's beacon list to one stored
 * subscriber, and also sends each lost beacon as a one-element list. subscribeActual stores the
 * subscriber, clears the cancelled flag, hands over the inner Subscription and starts scanning.
 * request restarts the scan when it is idle, and cancel sets the flag and stops the scan. stop,
 * cancel and onError share the cancelled flag. The last scanned list is kept for the two range
 * getters.
 */
package co.ralrenor.rx;

import com.mobstac.beaconstac.scanner.Beacon;
import com.mobstac.beaconstac.scanner.BeaconstacScanner;
import com.mobstac.beaconstac.scanner.PowerMode;
import com.mobstac.beaconstac.scanner.ScanCallbacks;
import com.mobstac.beaconstac.scanner.ScannerException;

import io.reactivex.Flowable;

import java.util.ArrayList;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class ScannerFlowable extends Flowable<ArrayList<Beacon>> implements ScanCallbacks {
    private final String TAG = getClass().getSimpleName();
    /**
     * Starts true so that stop does nothing before the first subscribe.
     */
    private boolean cancelled = true;
    /**
     * Each onScan replaces this list rather than merging into it, so it stays empty until the
     * first scan arrives.
     */
    private ArrayList<Beacon> beacons = new ArrayList<>();
    private Subscriber<? super ArrayList<Beacon>> beaconSubscriber;
    private BeaconstacScanner scanner;

    public ScannerFlowable(BeaconstacScanner scanner) {
        this.scanner = scanner;
        this.scanner.setPowerMode(PowerMode.HIGH);
    }

    private Subscription subscription = new Subscription() {
        @Override
        public void request(long n) {
            // The requested count n is ignored. A scan starts only when a subscriber is stored and
            // the scanner is idle, so repeated requests do not start a second scan.
            if(scanner != null && beaconSubscriber != null && !scanner.isScanning()) {
                scanner.startScan(ScannerFlowable.this);
            }
        }
        @Override
        public void cancel() {
            cancelled = true;
            if(scanner != null) scanner.stopScan();
        }
    };

    public void stop() {
        if(!cancelled) subscription.cancel();
    }

    public boolean isScanning() {
        return scanner!= null && scanner.isScanning();
    }

    public ArrayList<Beacon> getBeaconsInRange() {
        return beacons;
    }

    public ArrayList<Beacon> getEddystoneBeaconsInRange() {
        ArrayList<Beacon> beacons = new ArrayList<>();
        for(Beacon beacon : this.beacons) {
            // Keeps only Eddystone beacons whose URL starts with https, so a beacon with an http
            // URL or a null URL is dropped. The result is a new list and the stored list is
            // unchanged.
            if(beacon.isEddystone() && beacon.getUrl() != null && beacon.getUrl().startsWith("https://")) {
                beacons.add(beacon);
            }
        }
        return beacons;
    }

    @Override
    protected void subscribeActual(Subscriber<? super ArrayList<Beacon>> subscriber) {
        // A later subscribe replaces this field, so from then on values go only to the newest
        // subscriber.
        beaconSubscriber = subscriber;
        cancelled = false;
        // onSubscribe runs before startScan so the subscriber already holds the Subscription when
        // the first value arrives.
        beaconSubscriber.onSubscribe(subscription);
        scanner.startScan(this);
    }

    @Override
    public void onRegionExit() {

    }

    @Override
    public void onRegionEntry() {

    }

    @Override
    public void onBeaconProximity(Beacon beacon) {

    }

    @Override
    public void onError(ScannerException e) {
        // Errors that arrive after cancel are dropped instead of being sent downstream. An error
        // ends the stream, so the scan is cancelled before it is sent.
        if(!cancelled) {
            subscription.cancel();
            beaconSubscriber.onError(e);
        }
    }

    @Override
    public void onScan(ArrayList<Beacon> beaconList) {
        beacons = beaconList;
        beaconSubscriber.onNext(beaconList);
    }

    @Override
    public void onBeaconFound(Beacon beacon) {

    }

    @Override
    public void onBeaconLost(Beacon beacon) {
        // A lost beacon goes out on the same stream as a one-element list, which looks the same as
        // a scan that found exactly one beacon.
        ArrayList<Beacon> beacons = new ArrayList<>(1);
        beacons.add(beacon);
        beaconSubscriber.onNext(beacons);
    }
}
