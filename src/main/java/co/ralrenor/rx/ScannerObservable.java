/*
 * Observable form of the scanner wrapper. Each subscribe clears the disposed flag, gives the
 * observer the shared Disposable, and starts a scan with a new callback. That callback forwards
 * scan lists and lost beacons to the observer. Disposing sets the flag and stops the scanner, and
 * errors are passed on only while the stream is not disposed. The last scanned list is kept for
 * the two range getters.
 */
package co.ralrenor.rx;

import com.mobstac.beaconstac.scanner.Beacon;
import com.mobstac.beaconstac.scanner.BeaconstacScanner;
import com.mobstac.beaconstac.scanner.PowerMode;
import com.mobstac.beaconstac.scanner.ScanCallbacks;
import com.mobstac.beaconstac.scanner.ScannerException;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

@Deprecated
public class ScannerObservable extends Observable<ArrayList<Beacon>> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Starts true so that stop does nothing until something subscribes.
     */
    private boolean disposed = true;
    private ArrayList<Beacon> beacons = new ArrayList<>();

    private BeaconstacScanner scanner;

    public ScannerObservable(BeaconstacScanner scanner) {
        this.scanner = scanner;
        scanner.setPowerMode(PowerMode.HIGH);
    }

    @Override
    protected void subscribeActual(Observer<? super ArrayList<Beacon>> observer) {
        disposed = false;
        // onSubscribe runs before startScan so the observer can dispose before any value arrives.
        observer.onSubscribe(disposable);
        scanner.startScan(new ScanCallbacks() {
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
                // Errors that arrive after dispose are dropped. An error ends the stream, so the
                // scan is disposed before it is sent.
                if(!disposed) { disposable.dispose(); observer.onError(e); }
            }

            @Override
            public void onScan(ArrayList<Beacon> beaconList) {
                // Stored before it is emitted, so getBeaconsInRange already returns this list
                // while onNext runs.
                beacons = beaconList;
                observer.onNext(beaconList);
            }

            @Override
            public void onBeaconFound(Beacon beacon) {

            }

            @Override
            public void onBeaconLost(Beacon beacon) {
                // A lost beacon arrives as a one-element list on the same stream as scan results.
                ArrayList<Beacon> beacons = new ArrayList<>(1);
                beacons.add(beacon);
                observer.onNext(beacons);
            }
        });
    }

    /**
     * One Disposable instance serves every subscriber. Disposing it from any subscriber sets the
     * shared flag and stops the single scanner.
     */
    private Disposable disposable = new Disposable() {
        @Override
        public void dispose() {
            disposed = true;
            scanner.stopScan();
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    };

    public void stop() {
        if(!disposed) disposable.dispose();
    }

    public ArrayList<Beacon> getBeaconsInRange() {
        return beacons;
    }

    public ArrayList<Beacon> getEddystoneBeaconsInRange() {
        ArrayList<Beacon> beacons = new ArrayList<>();
        for(Beacon beacon : this.beacons) {
            // Keeps only Eddystone beacons whose URL starts with https, taken from the last scan,
            // and returns them in a new list.
            if(beacon.isEddystone() && beacon.getUrl() != null && beacon.getUrl().startsWith("https://")) {
                beacons.add(beacon);
            }
        }
        return beacons;
    }
}
