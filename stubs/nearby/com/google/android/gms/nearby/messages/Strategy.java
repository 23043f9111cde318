/*
 * Stand-in for Google Nearby Messages (a Google Play service, not served by Maven Central): how
 * nearby devices are discovered.
 */
package com.google.android.gms.nearby.messages;

public final class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
