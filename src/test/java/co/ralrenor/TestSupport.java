package co.ralrenor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import co.ralrenor.backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app, the device and the backend do around the SDK in these tests.
 */
final class TestSupport {
    static final String KEY = "demo-developer-key";
    static final String CAFE = "edd1ebeac04e5defa0170000000000a1";
    static final String BOOKS = "edd1ebeac04e5defa0170000000000a2";
    static final String MUSEUM = "edd1ebeac04e5defa0170000000000b1";

    private static BackendServer backend;

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the backend replacement once, on free ports, and points the SDK at it.
     */
    static synchronized void startBackend() throws IOException {
        if (backend == null) {
            // On a device Retrofit answers on the main thread; it knows a device by the VM's name
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
            backend = BackendServer.start(new File("stubs/backend-data.json"), freePort(), freePort());
            System.setProperty("co.ralrenor.api_url", backend.getApiUrl());
            System.setProperty("co.ralrenor.socket_url", backend.getSocketUrl());
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The app's set-up: its credentials, and a RalreNor that has got its org token.
     */
    static RalreNor authenticatedRalreNor() throws Exception {
        startBackend();
        credentials(KEY, 101);
        RalreNor ralreNor = new RalreNor.Builder(app()).build();
        await(() -> storedToken() != null);
        return ralreNor;
    }

    static String storedToken() {
        return app().getSharedPreferences("ralrenor_preferences", Context.MODE_PRIVATE).getString("bstac_org_token", null);
    }

    /**
     * The app's manifest meta-data.
     */
    static void metaData(String key, Object value) {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        if (value instanceof Integer) {
            info.applicationInfo.metaData.putInt(key, (Integer) value);
        } else {
            info.applicationInfo.metaData.putString(key, (String) value);
        }
    }

    static void credentials(String key, int organization) {
        metaData("co.ralrenor.api_key", key);
        metaData("co.ralrenor.organization_id", organization);
    }

    /**
     * A device ready to scan: Bluetooth on, location granted, the app in the foreground or not.
     */
    static void deviceReady(boolean appInForeground) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), Process.myPid(), null);
        process.importance = appInForeground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    static ShadowBluetoothLeScanner radio() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * A beacon advertising its UID frame and its URL frame, to a scan that starts or runs.
     */
    static void advertise(String uid, String address, String urlPath) {
        byte[] uidFrame = new byte[20];
        uidFrame[1] = (byte) -20;
        for (int i = 0; i < 16; i++) {
            uidFrame[2 + i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        // https:// example .com/ path
        byte[] path = urlPath.getBytes();
        byte[] urlFrame = new byte[11 + path.length];
        urlFrame[0] = 0x10;
        urlFrame[1] = (byte) -20;
        urlFrame[2] = 3;
        System.arraycopy("example".getBytes(), 0, urlFrame, 3, 7);
        System.arraycopy(path, 0, urlFrame, 11, path.length);
        for (byte[] frame : new byte[][]{uidFrame, urlFrame}) {
            ScanResult result = scanResult(address, frame);
            radio().addScanResult(result);
            for (ScanCallback callback : radio().getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    static ScanResult scanResult(String address, byte[] frame) {
        byte[] record = new byte[9 + 2 + frame.length];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, (byte) (3 + frame.length), 0x16,
                (byte) 0xAA, (byte) 0xFE};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(frame, 0, record, head.length, frame.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Runs the main looper half a second of device time at a time, with real time for the
     * worker threads and the backend, until the condition holds (at most about 20 s).
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /**
     * Gives the main looper, the worker threads and the backend about a second.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
