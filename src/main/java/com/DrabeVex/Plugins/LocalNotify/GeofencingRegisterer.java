/*
 * Registers geofences with Play services' geofencing client so that each later transition starts
 * GeofencingReceiver as a service, carrying the notification messages as JSON text. The caller
 * builds it with a Context, calls setGeofencingCallback, then calls registerGeofences. Success is
 * reported to the callback, and failure is only logged.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.json.JSONObject;

public class GeofencingRegisterer {

    static final String TAG = GeofencingRegisterer.class.getSimpleName();
    private Context mContext;
    /**
     * Must be set before a registration succeeds, because the success listener calls it with no
     * null check.
     */
    private GeofencingRegistererCallbacks mCallback;

    public GeofencingRegisterer(Context context) {
        mContext = context;
    }

    public void setGeofencingCallback(GeofencingRegistererCallbacks callback) {
        mCallback = callback;
    }

    // Play services starts GeofencingReceiver on a transition; the intent carries the messages' JSON text
    public void registerGeofences(List<Geofence> geofences, JSONObject geofenceMessages) {
        Intent intent = new Intent(mContext, GeofencingReceiver.class);
        intent.putExtra("geofenceMessages", geofenceMessages.toString());
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
        // replaces its extras, so all geofences registered through it see the latest messages.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder rejects an empty geofence list with an IllegalArgumentException.
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        LocationServices.getGeofencingClient(mContext).addGeofences(request, pendingIntent)
            .addOnSuccessListener(result -> mCallback.onGeofencesRegisteredSuccessful())
            .addOnFailureListener(e -> Log.e(TAG, "Registering geofences failed", e));
    }
}
