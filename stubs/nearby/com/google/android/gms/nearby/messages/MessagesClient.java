/*
 * Stand-in for Google Nearby Messages (a Google Play service, not served by Maven Central). The
 * service keeps background subscriptions for the whole device, so they are kept here for the
 * process; nothing is delivered by itself: whoever plays the service sends a subscription's
 * PendingIntent.
 */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesClient {
    private static final Map<PendingIntent, SubscribeOptions> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    public MessagesClient() {
    }

    public void subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        SUBSCRIPTIONS.put(pendingIntent, options);
    }

    public void unsubscribe(PendingIntent pendingIntent) {
        SUBSCRIPTIONS.remove(pendingIntent);
    }

    /**
     * The background subscriptions that the service would deliver to.
     */
    public static Map<PendingIntent, SubscribeOptions> getSubscriptions() {
        return Collections.unmodifiableMap(SUBSCRIPTIONS);
    }
}
