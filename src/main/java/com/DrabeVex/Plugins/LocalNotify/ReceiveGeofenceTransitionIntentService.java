/*
 * Base IntentService that decodes the geofence event Play services delivers and passes it to a
 * subclass. An error goes to onError with its code. Otherwise the request ids of the triggering
 * geofences go to onEnteredGeofences or onExitedGeofences. The original intent goes along too, so
 * the subclass can read extras such as the messages JSON. Intents are handled one at a time on
 * IntentService's worker thread.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public abstract class ReceiveGeofenceTransitionIntentService extends IntentService {

    public ReceiveGeofenceTransitionIntentService() {
        super("ReceiveGeofenceTransitionIntentService");
    }

    // Hands the transition that Play services delivers to the subclass, by request id
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            onError(event.getErrorCode());
            return;
        }
        List<Geofence> geofences = event.getTriggeringGeofences();
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        // Any transition other than enter or exit, such as dwell, reaches no subclass method and
        // is dropped.
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(ids, intent);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(ids, intent);
        }
    }

    protected abstract void onEnteredGeofences(String[] ids, Intent intent);

    protected abstract void onExitedGeofences(String[] ids, Intent intent);

    protected abstract void onError(int errorCode);
}
