/*
 * Runs when a beacon notification is dismissed. If the intent carries the deleted-id extra, that
 * id is removed from NotificationManager.notificationsMap; intents without the extra are ignored.
 */
package co.ralrenor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.ralrenor.NotificationManager;

public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.hasExtra(Constants.EXTRA_NOTIFICATION_DELETED_ID)) {
            String id = intent.getStringExtra(Constants.EXTRA_NOTIFICATION_DELETED_ID);
            NotificationManager.notificationsMap.remove(id);
        }
    }
}
