/*
 * Stand-in for Google Play services' location service, which this machine lacks (not the real
 * thing): a Robolectric shadow of LocationServices, listed in robolectric.properties, whose
 * geofencing client accepts every registration and keeps each geofence with its PendingIntent.
 * It reports nothing by itself: the tests and Start call transition or error to play the device
 * entering or leaving a region, which sends the registered PendingIntent with Play services' own
 * extras and runs the service that it starts.
 */
package playservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class PlayServicesStandIn {
  /** The registered geofences by request id, and the PendingIntent registered with each. */
  public static final Map<String, Geofence> geofences = new LinkedHashMap<>();
  private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

  @Implementation
  protected static GeofencingClient getGeofencingClient(Context context) {
    return new GeofencingClient() {
      @Override
      public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence geofence : request.getGeofences()) {
          geofences.put(geofence.getRequestId(), geofence);
          intents.put(geofence.getRequestId(), intent);
        }
        // Here the task is already complete and succeeds, with no permission check; the real
        // client completes later, after Play services answers, and can fail.
        return Tasks.forResult(null);
      }

      @Override
      public Task<Void> removeGeofences(PendingIntent intent) {
        intents.values().removeIf(intent::equals);
        geofences.keySet().retainAll(intents.keySet());
        return Tasks.forResult(null);
      }

      @Override
      public Task<Void> removeGeofences(List<String> requestIds) {
        geofences.keySet().removeAll(requestIds);
        intents.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
      }

      @Override
      public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        // Null in this stub, whereas the real client returns its API key.
        return null;
      }
    };
  }

  /** The device enters (Geofence.GEOFENCE_TRANSITION_ENTER) or leaves (EXIT) a registered region. */
  public static void transition(String requestId, int transition) throws Exception {
    Geofence geofence = geofences.get(requestId);
    if ((geofence.getTransitionTypes() & transition) == 0) {
      return; // Play services reports only the transitions that the geofence was registered for
    }
    Parcel parcel = Parcel.obtain();
    ((Parcelable) geofence).writeToParcel(parcel, 0);
    ArrayList<byte[]> list = new ArrayList<>();
    list.add(parcel.marshall());
    parcel.recycle();
    send(requestId, new Intent()
        .putExtra("com.google.android.location.intent.extra.transition", transition)
        .putExtra("com.google.android.location.intent.extra.geofence_list", list));
  }

  /** Play services reports an error to the registered PendingIntent. */
  public static void error(String requestId, int errorCode) throws Exception {
    send(requestId, new Intent().putExtra("gms_error_code", errorCode));
  }

  @SuppressWarnings("unchecked")
  private static void send(String requestId, Intent fillIn) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    intents.get(requestId).send(app, 0, fillIn);
    Intent started = shadowOf(app).getNextStartedService();
    Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
    Robolectric.buildIntentService(service, started).create().handleIntent();
  }
}
