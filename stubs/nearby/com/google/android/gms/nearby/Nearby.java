/*
 * Stand-in for Google Nearby Messages (a Google Play service, not served by Maven Central): the
 * entry point that hands out the messages client.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        return new MessagesClient();
    }
}
