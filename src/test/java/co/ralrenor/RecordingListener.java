/*
 * Records every NearBeaconListener callback so tests can poll it from the test thread with await.
 * Found and lost beacons accumulate, errors go to a list the caller may supply, each update
 * replaces current, and each update's uptime is appended to updatedAt.
 */
package co.ralrenor;

import android.os.SystemClock;

import co.ralrenor.models.NearBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An app's NearBeaconListener that keeps what it was told.
 */
class RecordingListener implements NearBeaconListener {
    final List<RalreNorException> errors;
    final List<NearBeacon> found = Collections.synchronizedList(new ArrayList<NearBeacon>());
    final List<NearBeacon> lost = Collections.synchronizedList(new ArrayList<NearBeacon>());
    /**
     * volatile because onUpdate swaps in a new list, possibly on another thread, while await reads
     * it from the test thread.
     */
    volatile List<NearBeacon> current = new ArrayList<>();
    /**
     * The device time of each update.
     */
    final List<Long> updatedAt = Collections.synchronizedList(new ArrayList<Long>());

    RecordingListener(List<RalreNorException> errors) {
        this.errors = errors;
    }

    RecordingListener() {
        this(Collections.synchronizedList(new ArrayList<RalreNorException>()));
    }

    @Override
    public void onBeaconFound(ArrayList<NearBeacon> beacons) {
        found.addAll(beacons);
    }

    @Override
    public void onBeaconLost(ArrayList<NearBeacon> beacons) {
        lost.addAll(beacons);
    }

    @Override
    public void onUpdate(ArrayList<NearBeacon> beacons) {
        current = beacons;
        updatedAt.add(SystemClock.uptimeMillis());
    }

    @Override
    public void onError(RalreNorException error) {
        errors.add(error);
    }
}
