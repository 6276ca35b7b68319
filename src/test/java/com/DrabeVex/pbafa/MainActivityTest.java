/*
 * Robolectric tests of MainActivity's side of the page. They cover the scripts sent on launch and
 * on new intents, links held until the page registers a JSON receiver, launches from geofence
 * notifications, queued alerts and two static helpers. Every expected script is built by event or
 * URL_OPEN, so a format change is made in one place.
 */
package com.DrabeVex.pbafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.DrabeVex.pbafa.Page.last;
import static com.DrabeVex.pbafa.Page.launch;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2, 3, 5 and 11: the launch, links, geofence launches, alerts and the native helpers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String URL_OPEN = "OK {\"id\":\"AndroidApp\",\"event\":\"url.open\",\"data\":{\"url\":\"pbafa:\\/\\/open\\/%s\"}} (kept)";

  /**
   * Builds the exact script MainActivity sends for a launch or notification action. It resets the
   * pending queue, pushes a handleAction call, and runs the queue at once only when the page has
   * set app_ready; e.g. event("standard", true, "") gives a payload of {}.
   */
  static String event(String type, boolean launch, String payload) {
    return "app_pendingActions=[]; app_pendingActions.push('ai.LaunchAndNotificationHandler.handleAction({\"action_type\":\"" + type
        + "\",\"is_launch\":" + launch + ",\"payload\":{" + payload + "}});'); if( typeof(app_ready) !== 'undefined' && app_ready === true ) { processAppPendingActions(); }";
  }

  @Test
  public void launchLoadsStartPageAndSendsStandardLaunchEvent() {
    launch(new Intent(Intent.ACTION_MAIN));
    assertEquals("https://localhost/index.html", shadowOf(MainActivity.webview).getLastLoadedUrl());
    assertEquals("app_pendingActions=[];", Page.sent.get(0));
    assertEquals(event("standard", true, ""), Page.sent.get(1));
    // A plain launch sends exactly the queue reset and the standard event, nothing more.
    assertEquals(2, Page.sent.size());
  }

  @Test
  public void linkIsHeldUntilJsonReceiverRegistersThenDeliveredOnce() throws Exception {
    MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pbafa://open/a"))).get();
    assertEquals(event("standard", true, ""), last());
    String receiver = Page.exec(activity, "RunJavascriptPlugin", "registerJsonReceiver", "[]");
    // The held link reaches the receiver as soon as it registers.
    assertEquals(receiver + " " + String.format(URL_OPEN, "a"), last());
    int count = Page.sent.size();
    Page.exec(activity, "RunJavascriptPlugin", "registerJsonReceiver", "[]");
    // Registering again sends nothing, so the link is delivered only once.
    assertEquals(count, Page.sent.size());
  }

  @Test
  public void linkToRunningAppReachesRegisteredReceiverAtOnce() throws Exception {
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    String receiver = Page.exec(controller.get(), "RunJavascriptPlugin", "registerJsonReceiver", "[]");
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pbafa://open/b")));
    // A link to a running app first resends the standard event, then delivers the link straight to
    // the receiver already registered.
    assertEquals(event("standard", true, ""), Page.sent.get(Page.sent.size() - 2));
    assertEquals(receiver + " " + String.format(URL_OPEN, "b"), last());
  }

  @Test
  public void geofenceNotificationLaunchSendsItsRegionThenStandardAgain() {
    Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("geofenceMessage", "Welcome").putExtra("geofenceId", "5");
    ActivityController<MainActivity> controller = launch(intent);
    assertEquals(event("geofence_notification", true, "\"notification_region_id\":\"5\""), last());
    controller.newIntent(new Intent(Intent.ACTION_MAIN));
    // The second intent has no geofence extras and yields the standard event, so the earlier
    // launch's region is not reused.
    assertEquals(event("standard", true, ""), last());
  }

  @Test
  public void notifyUserQueuesEscapedAlertThenProcessesIt() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    activity.notifyUser("Say \"hi\" it's a\\b");
    // Two levels of escaping: first for the inner double-quoted string (" to \", \ to \\), then
    // for the outer single-quoted one (\ doubles again, ' to \'). So " ends as \\", ' as \', and
    // one backslash as four.
    assertEquals("app_pendingActions.push('window.plugins.LocalNotification.alert(\"Say \\\\\"hi\\\\\" it\\'s a\\\\\\\\b\")');",
        Page.sent.get(Page.sent.size() - 2));
    assertEquals("processAppPendingActions();", last());
  }

  @Test
  public void getJsonForExtrasReadsExtrasObject() throws Exception {
    Map<String, String> data = new HashMap<>();
    // A missing "extras" entry and one holding a JSON array both give an empty object; only a JSON
    // object string is parsed.
    assertEquals("{}", MainActivity.getJsonForExtras(data).toString());
    data.put("extras", "{\"a\":1}");
    assertEquals("{\"a\":1}", MainActivity.getJsonForExtras(data).toString());
    data.put("extras", "[1]");
    assertEquals("{}", MainActivity.getJsonForExtras(data).toString());
  }

  @Test
  public void bundle2stringDumpsBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("geofenceId", "5");
    // Each entry is printed as "key => value; " between "Bundle{ " and " }Bundle", and a null
    // bundle gives null.
    assertEquals("Bundle{ geofenceId => 5; }Bundle", MainActivity.bundle2string(bundle));
    assertNull(MainActivity.bundle2string(null));
  }
}
