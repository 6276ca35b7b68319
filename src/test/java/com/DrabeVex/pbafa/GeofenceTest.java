/*
 * Robolectric tests of the geofence path. The page's start call saves the settings and registers
 * one geofence per circle through the Play services shadow, asking for fine location first when it
 * is missing. The tests then trigger transitions by hand and check the event sent to the page, the
 * posted notification and the intent its tap opens. Each test launches a fresh activity, and
 * results are matched against the callback id that start returns.
 */
package com.DrabeVex.pbafa;

import static com.DrabeVex.pbafa.MainActivityTest.event;
import static com.DrabeVex.pbafa.Page.exec;
import static com.DrabeVex.pbafa.Page.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.DrabeVex.Plugins.LocalNotify.GeofencingReceiver;
import com.DrabeVex.Plugins.LocalNotify.LocalNotification;
import com.google.android.gms.location.Geofence;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import playservices.PlayServicesStandIn;

/** Jobs 9 and 10: geofence notifications, registered through Play services (the stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
  /**
   * One-element JSON array whose only item is the settings string; single quotes become double
   * quotes only so the literal needs no escaping. Notification 5 fires on arriving in two circles,
   * and "away" fires on leaving one circle.
   */
  static final String NOTIFICATIONS = new JSONArray().put((
      "{'notifications':[{'id':'5','message':'Welcome back','interval':'0','trigger':'arriving','locations':{'circle':["
      + "{'lat':'52.1','lng':'4.3','circleRadius':'100'},{'lat':'52.2','lng':'4.4','circleRadius':'200'}]}},"
      + "{'id':'away','message':'Bye','interval':'60','trigger':'leaving','locations':{'circle':[{'lat':'52.3','lng':'4.5','circleRadius':'50'}]}}]}"
      ).replace('\'', '"')).toString();
  MainActivity activity;

  @Before
  public void launch() {
    activity = Page.launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  /**
   * The plugin answers through Page's recorded results, so a plain success reads as "<callback id>
   * OK OK".
   */
  String start() throws Exception {
    return exec(activity, "LocalNotification", "startMonitoringNotifications", NOTIFICATIONS);
  }

  void answerPrompt(int result) {
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // Fine location must be the first permission asked for.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
    // Idling the main looper lets whatever the plugin posts after the answer reach the page before
    // the assertions run.
    shadowOf(activity.getMainLooper()).idle();
  }

  boolean registered() {
    // Registration is seen only through this log line under the tag "LocalNotification", which is
    // written once the registration callback fires.
    return ShadowLog.getLogsForTag("LocalNotification").stream().anyMatch(log -> log.msg.equals("Geofences Registered"));
  }

  @Test
  public void withFineLocationSavesSettingsAndRegistersEachCircle() throws Exception {
    // Granting before the call means no prompt is shown.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals(start() + " OK OK", last());
    assertTrue(registered());
    // The setting "interval":"0" is saved as the number 86400, with "last" set to 0.
    assertEquals("{\"id\":\"5\",\"message\":\"Welcome back\",\"interval\":86400,\"last\":0}",
        activity.getSharedPreferences("GeofenceData", Activity.MODE_PRIVATE).getString("geofence_5", null));
    // Each circle's request id is the notification id followed by the circle index: 5 gives "50"
    // and "51", and "away" gives "away0". The trigger decides enter or exit.
    assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, PlayServicesStandIn.geofences.get("50").getTransitionTypes());
    assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, PlayServicesStandIn.geofences.get("51").getTransitionTypes());
    assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, PlayServicesStandIn.geofences.get("away0").getTransitionTypes());
    // Notification 5 has only two circles, so no "52" exists.
    assertFalse(PlayServicesStandIn.geofences.containsKey("52"));
  }

  @Test
  public void withoutFineLocationAsksThenDenialErrorsAndGrantRegisters() throws Exception {
    String call = start();
    answerPrompt(PackageManager.PERMISSION_DENIED);
    // After a denial the call fails and nothing is registered; a second call asks again, and
    // granting then registers.
    assertEquals(call + " ERROR Permission Denied", last());
    assertFalse(registered());
    call = start();
    answerPrompt(PackageManager.PERMISSION_GRANTED);
    assertEquals(call + " OK OK", last());
    assertTrue(registered());
  }

  @Test
  public void transitionNotifiesOncePerIntervalAndItsTapOpensTheApp() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    start();
    // Entering circle "51" reports region "5", which is the notification id and not the geofence
    // id.
    PlayServicesStandIn.transition("51", Geofence.GEOFENCE_TRANSITION_ENTER);
    assertEquals(event("geofence_notification", false, "\"notification_region_id\":\"5\""), last());
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> posted = shadowOf(manager).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("pbafa", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Welcome back", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("Welcome back", tap.getStringExtra("geofenceMessage"));
    assertEquals("5", tap.getStringExtra("geofenceId"));

    // Entering "50", another circle of notification 5, right afterwards posts nothing new, because
    // notification 5 was just shown within its interval.
    PlayServicesStandIn.transition("50", Geofence.GEOFENCE_TRANSITION_ENTER);
    assertEquals(1, shadowOf(manager).getAllNotifications().size());
    PlayServicesStandIn.transition("away0", Geofence.GEOFENCE_TRANSITION_EXIT);
    // The exit notification is posted under the id "away0".hashCode(), so each geofence keeps its
    // own notification slot.
    assertEquals("Bye", shadowOf(manager).getNotification("away0".hashCode()).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void transitionAfterTheAppWasKilledStillNotifies() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    start();
    // a new process: Play services starts the receiver before any plugin is initialized
    Field instance = LocalNotification.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, new LocalNotification());
    PlayServicesStandIn.transition("51", Geofence.GEOFENCE_TRANSITION_ENTER);
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("5", tap.getStringExtra("geofenceId"));
  }

  @Test
  public void errorTransitionIsLogged() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    start();
    // Error code 1000 is sent to the PendingIntent registered for "50"; the receiver logs it under
    // its full class name.
    PlayServicesStandIn.error("50", 1000);
    assertEquals("Error: 1000", ShadowLog.getLogsForTag(GeofencingReceiver.class.getName()).get(0).msg);
  }
}
