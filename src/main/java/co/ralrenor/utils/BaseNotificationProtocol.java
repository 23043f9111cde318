/*
 * Declares the two intent hooks a notification builder needs: one for the whole app and one per
 * beacon model.
 */
package co.ralrenor.utils;

import android.content.Intent;

import co.ralrenor.models.RalreNorModel;

public abstract class BaseNotificationProtocol<T extends RalreNorModel> {
    protected abstract Intent getOverriddenIntent();
    protected abstract Intent getOverriddenBeaconIntent(T beacon);
}
