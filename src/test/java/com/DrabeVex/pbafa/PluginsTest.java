/*
 * Robolectric tests that call the plugins through Page.exec as the page would, and check the
 * result recorded for each callback id. They cover queuing of native messages until the page
 * registers, SMS sending and splitting, error results for bad actions or arguments, and the
 * permission helpers. A fresh activity is launched before each test, so the recorded results start
 * empty.
 */
package com.DrabeVex.pbafa;

import static com.DrabeVex.pbafa.Page.exec;
import static com.DrabeVex.pbafa.Page.last;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4, 6, 7 and 8: the plugins as the page calls them through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  MainActivity activity;

  @Before
  public void launch() {
    activity = Page.launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  @Test
  public void nativeMessagesReachEveryRegisteredCallbackOnce() throws Exception {
    activity.sendJavascriptObject(new JSONObject("{\"run\":1}"));
    activity.sendJson("{\"n\":1}");
    // Messages sent before any callback is registered are held; "not json" is never delivered.
    activity.sendJson("not json");
    String executor = exec(activity, "RunJavascriptPlugin", "registerJavascriptExecutor", "[]");
    // The executor receives the held object as soon as it registers.
    assertEquals(executor + " OK {\"run\":1} (kept)", last());
    int count = Page.sent.size();
    String first = exec(activity, "RunJavascriptPlugin", "registerJsonReceiver", "[]");
    String second = exec(activity, "RunJavascriptPlugin", "registerJsonReceiver", "[]");
    // Held JSON goes only to the first receiver. sendJson wraps it in an AndroidApp "sendJson"
    // event, while sendJsonObject later sends the object as it is.
    assertEquals(Arrays.asList(first + " OK {\"id\":\"AndroidApp\",\"event\":\"sendJson\",\"data\":{\"n\":1}} (kept)"),
        Page.sent.subList(count, Page.sent.size()));
    activity.sendJsonObject(new JSONObject("{\"after\":2}"));
    activity.sendJavascriptObject(new JSONObject("{\"run\":2}"));
    // Once registered, every receiver gets each message in registration order; scripts go only to
    // the executor.
    assertEquals(Arrays.asList(first + " OK {\"after\":2} (kept)", second + " OK {\"after\":2} (kept)", executor + " OK {\"run\":2} (kept)"),
        Page.sent.subList(count + 1, Page.sent.size()));
  }

  @Test
  public void sendSmsTextsEachNumber() throws Exception {
    String call = exec(activity, "SmsPlugin", "SendSMS", "[\"555, 556\",\"Hi\"]");
    // Numbers are split on commas and trimmed, and each number gets its own text.
    assertEquals(call + " OK OK", last());
    assertEquals(Arrays.asList("555: Hi", "556: Hi"), Page.Sms.sent);
    String text = String.join("", Collections.nCopies(200, "a"));
    exec(activity, "SmsPlugin", "SendSMS", new JSONArray().put("555").put(text).toString());
    // Two hundred characters go out as a 153-character part and a 47-character part.
    assertEquals(Arrays.asList("555: " + text.substring(0, 153), "555: " + text.substring(153)), Page.Sms.sent.subList(2, 4));
  }

  @Test
  public void unknownActionsAndMissingArgumentsAreErrors() throws Exception {
    String call = exec(activity, "SmsPlugin", "SendSMS", "[\"555\"]");
    // A missing second argument surfaces as org.json's own exception message.
    assertEquals(call + " JSON_EXCEPTION Index 1 out of range [0..1)", last());
    call = exec(activity, "SmsPlugin", "SendMMS", "[]");
    assertEquals(call + " INVALID_ACTION Invalid action", last());
    call = exec(activity, "RunJavascriptPlugin", "register", "[]");
    assertEquals(call + " INVALID_ACTION Invalid action", last());
    // None of the failing calls sent a text.
    assertEquals(0, Page.Sms.sent.size());
  }

  @Test
  public void checkPermissionsFollowsCoarseLocation() throws Exception {
    String call = exec(activity, "AppPermissions", "checkPermissions", "[]");
    // Push is true and location false until coarse location is granted; only coarse location is
    // checked.
    assertEquals(call + " OK {\"hasPermission_push\":true,\"hasPermission_location\":false,\"success\":true}", last());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    call = exec(activity, "AppPermissions", "checkPermissions", "[]");
    assertEquals(call + " OK {\"hasPermission_push\":true,\"hasPermission_location\":true,\"success\":true}", last());
  }

  @Test
  public void openSettingsAnswersThenStartsAppDetails() throws Exception {
    String call = exec(activity, "AppPermissions", "openSettings", "[]");
    // The result is sent before the settings screen is started.
    assertEquals(call + " OK {\"success\":true}", last());
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals(Uri.parse("package:com.DrabeVex.pbafa"), started.getData());
  }
}
