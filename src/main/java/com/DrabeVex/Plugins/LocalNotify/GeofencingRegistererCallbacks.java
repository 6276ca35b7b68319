/*
 * Callbacks that GeofencingRegisterer's owner implements; only the registration-success method is
 * called in the code shown.
 */
package com.DrabeVex.Plugins.LocalNotify;

import com.google.android.gms.common.ConnectionResult;

public interface GeofencingRegistererCallbacks {

    void onGeofencesRegisteredSuccessful();

    void onApiClientSuspended();

    void onApiClientConnected();

    void onApiClientConnectionFailed(ConnectionResult result);
}
