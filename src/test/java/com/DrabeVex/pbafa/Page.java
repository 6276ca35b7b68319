/*
 * Robolectric shadow of Cordova's CordovaWebViewImpl that records every script and plugin result
 * on its way to the page and then lets Cordova's own code handle it. The static sent list holds
 * the record, and exec drives a plugin through Cordova's plugin manager. The nested Sms shadow
 * records text parts in the same way. The tests and Start must launch through launch, which clears
 * both records.
 */
package com.DrabeVex.pbafa;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The page's side of Cordova's bridge, for the tests and Start: Robolectric runs no JavaScript, so
 * this shadow of Cordova's web view records what reaches the page (scripts and plugin results),
 * and exec makes the call that the page's cordova.exec ends in. Page.Sms keeps every text part sent.
 */
@Implements(CordovaWebViewImpl.class)
public class Page {
  /**
   * Static and shared by every test in the run; only launch clears it.
   */
  public static final List<String> sent = new ArrayList<>();
  /**
   * Never reset, so callback ids stay unique across the whole run.
   */
  private static int calls;

  @RealObject CordovaWebViewImpl real;

  /** Android starts MainActivity with this intent; what reached the page before is forgotten. */
  public static ActivityController<MainActivity> launch(Intent intent) {
    sent.clear();
    Sms.sent.clear();
    // setup runs the activity through create, start and resume, so the start page and launch
    // scripts are already recorded when this returns.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  public static String last() {
    return sent.get(sent.size() - 1);
  }

  @Implementation
  protected void sendJavascript(String statement) {
    sent.add(statement);
    // The @Direct call runs Cordova's own method rather than this shadow again, so the page still
    // receives the script.
    reflector(WebView.class, real).sendJavascript(statement);
  }

  @Implementation
  protected void sendPluginResult(PluginResult result, String callbackId) {
    // String messages are recorded as raw text, and all other types as getMessage's JSON text.
    String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    // The status index is turned into its enum name, e.g. OK, JSON_EXCEPTION or INVALID_ACTION,
    // and "(kept)" marks a result that keeps its callback.
    sent.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " " + message + (result.getKeepCallback() ? " (kept)" : ""));
    reflector(WebView.class, real).sendPluginResult(result, callbackId);
  }

  /** Calls a plugin as cordova.exec(ok, err, service, action, args) does; returns the callback id. */
  public static String exec(Activity activity, String service, String action, String args) throws Exception {
    // appView is read by reflection because it is not public.
    Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    // Pre-increment, so the first call to a service gets the id "<service>1".
    String callbackId = service + ++calls;
    ((CordovaWebView) appView.get(activity)).getPluginManager().exec(service, action, callbackId, args);
    // Running the queued main-looper work lets results that the plugin posts reach sent before
    // exec returns.
    shadowOf(Looper.getMainLooper()).idle();
    return callbackId;
  }

  @Implements(SmsManager.class)
  public static class Sms extends ShadowSmsManager {
    public static final List<String> sent = new ArrayList<>();

    /** The device's one SIM, which Robolectric's telephony lacks. */
    @Implementation
    protected int getSubscriptionId() {
      // Answers with the default SMS subscription, so sending through SmsManager has a
      // subscription to use.
      return getDefaultSmsSubscriptionId();
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
      for (String part : parts) {
        // One entry per part, so a long text split in two shows up as two entries for the same
        // number.
        sent.add(destination + ": " + part);
      }
      // The call to super keeps Robolectric's own record of the last message as well.
      super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
    }
  }

  @ForType(CordovaWebViewImpl.class)
  interface WebView {
    @Direct void sendJavascript(String statement);
    @Direct void sendPluginResult(PluginResult result, String callbackId);
  }
}
