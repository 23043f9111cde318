/*
 * Subscribes to Google Nearby Messages over Bluetooth Low Energy, so that each matching message
 * arrives as a broadcast to this receiver, which then starts BackgroundBeaconService. `subscribe`
 * and `unsubscribe` build the same broadcast PendingIntent, so the unsubscribe call can match the
 * earlier subscription. Both methods do nothing unless location permission has been granted.
 */
package co.ralrenor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.RestrictTo;

import co.ralrenor.utils.Constants;
import co.ralrenor.utils.Util;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import java.util.Locale;

public class NearbyBeaconReceiver extends BroadcastReceiver {
	private static final String TAG = NearbyBeaconReceiver.class.getSimpleName();

	/**
	 * Fixed request code, so every call to getPendingIntent yields the same PendingIntent
	 * identity.
	 */
	private static final int PENDING_INTENT_ID_NEARBY = 7364;

	public NearbyBeaconReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
        // The intent's payload is not read here; every delivery just starts the background
        // service.
        BackgroundBeaconService.start(context);
	}

	private static PendingIntent getPendingIntent(Context context) {
		// FLAG_UPDATE_CURRENT reuses one existing PendingIntent instead of creating another per
		// call.
		return PendingIntent.getBroadcast(context.getApplicationContext(), PENDING_INTENT_ID_NEARBY,
				new Intent(context, NearbyBeaconReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public static void subscribe(Context context) {
        if (Util.hasLocationPermission(context)) {
	        // The two-letter language code, e.g. "en". Only messages of this type are delivered.
	        String language = Locale.getDefault().getLanguage();
	        // Only messages in the library's namespace whose type equals the device language are
	        // delivered, so switching the device language changes what this subscription receives.
	        SubscribeOptions options = new SubscribeOptions.Builder().setStrategy(Strategy.BLE_ONLY)
		        .setFilter(new MessageFilter.Builder().includeNamespacedType(Constants.NEARBY_NAMESPACE, language).build()).build();
	        // Permission 2: BLE
	        Nearby.getMessagesClient(context, new MessagesOptions.Builder().setPermissions(2).build()).subscribe(
	        		getPendingIntent(context), options);
        }
	}

	static void unsubscribe(Context context) {
        if (Util.hasLocationPermission(context)) {
	        // Must pass the same PendingIntent used in subscribe for the Nearby client to find and
	        // remove that subscription.
	        Nearby.getMessagesClient(context, new MessagesOptions.Builder().setPermissions(2).build())
		        .unsubscribe(getPendingIntent(context));
        }
	}
}
