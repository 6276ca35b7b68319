/*
 * Command-line driven run that launches MainActivity, plays the page's calls and the device's
 * answers, and prints everything that reaches the page or the device. System properties choose the
 * launch link and extras, the numbered plugin calls, how permission prompts are answered, and the
 * geofence transitions. After every step show prints only the output that is new since the last
 * print. Each posted notification is then tapped by delivering its intent to the running activity.
 */
package com.DrabeVex.pbafa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.location.Geofence;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import playservices.PlayServicesStandIn;

/**
 * The start: Android (Robolectric) launches MainActivity with an intent made from the command line,
 * then plays the page's and the device's part, and prints what reaches the page, notifications,
 * screens started and texts sent. See README.md for the options; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Counts of entries in Page.sent and Page.Sms.sent already printed, so each show prints only new
   * ones.
   */
  private int shown;
  private int texts;

  @Test
  public void start() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    // -Dlink turns the launch into a VIEW intent for that URI.
    if (System.getProperty("link") != null) {
      intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("link")));
    }
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("extra.")) {
        // Stripping the six characters of "extra." leaves the extra's key: -Dextra.geofenceId=5
        // puts geofenceId=5.
        intent.putExtra(name.substring(6), System.getProperty(name));
      }
    }
    ActivityController<MainActivity> controller = Page.launch(intent);
    MainActivity activity = controller.get();
    System.out.println("start page loaded: " + shadowOf(MainActivity.webview).getLastLoadedUrl());
    show();
    // The last request that was answered; getLastRequestedPermission keeps returning it after
    // later calls, so comparing stops it being answered twice.
    PermissionsRequest asked = null;
    // Calls run as call1, call2 and so on, stopping at the first number that is missing.
    for (int i = 1; System.getProperty("call" + i) != null; i++) {
      // Each call reads "Service.action [args]" and must contain the dot; e.g. "SmsPlugin.SendSMS
      // [\"555\",\"Hi\"]" gives service SmsPlugin, action SendSMS and those args, and args default
      // to "[]".
      String[] call = System.getProperty("call" + i).trim().split("\\s+", 2);
      String[] name = call[0].split("\\.", 2);
      System.out.println("page calls " + name[0] + "." + name[1]);
      Page.exec(activity, name[0], name[1], call.length > 1 ? call[1] : "[]");
      PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      // A prompt is answered only when -Dpermission is given, and any value other than "grant"
      // denies.
      if (request != null && request != asked && System.getProperty("permission") != null) {
        asked = request;
        boolean grant = System.getProperty("permission").equals("grant");
        System.out.println("permission prompt " + String.join(", ", request.requestedPermissions) + ": " + (grant ? "granted" : "denied"));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
          // Granting on the application too makes later permission checks see the grant, as on a
          // device.
          shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      }
      show();
    }
    if (!PlayServicesStandIn.geofences.isEmpty()) {
      System.out.println("Play services holds the geofences " + PlayServicesStandIn.geofences.keySet());
    }
    NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    int posted = 0;
    // -Dgeofence reads like "enter:51,exit:away0"; without it the single empty item is skipped,
    // and any word other than "enter" means exit.
    for (String transition : System.getProperty("geofence", "").split(",")) {
      if (transition.isEmpty()) {
        continue;
      }
      String[] event = transition.split(":");
      System.out.println("device: " + event[0] + " region " + event[1]);
      PlayServicesStandIn.transition(event[1], event[0].equals("enter") ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
      show();
      List<Notification> all = shadowOf(notifications).getAllNotifications();
      // posted counts notifications already printed, so an unchanged total means this transition
      // posted nothing.
      if (all.size() == posted) {
        System.out.println("no notification");
      }
      for (; posted < all.size(); posted++) {
        Notification n = all.get(posted);
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("tapped: opens " + tapped.getComponent().getShortClassName() + " with " + MainActivity.bundle2string(tapped.getExtras()));
        // Tapping delivers the notification's saved intent to the running activity as a new
        // intent.
        controller.newIntent(tapped);
        show();
      }
    }
  }

  private void show() {
    for (; shown < Page.sent.size(); shown++) {
      System.out.println("  to page: " + Page.sent.get(shown));
    }
    for (; texts < Page.Sms.sent.size(); texts++) {
      System.out.println("  SMS sent to " + Page.Sms.sent.get(texts));
    }
    // Drains every activity start recorded since the last call.
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("  screen started: " + started.getAction() + " " + started.getData());
    }
  }
}
