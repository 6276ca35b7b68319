/*
 * Hosts the Cordova web view and turns launch intents, geofence events and native calls into
 * messages for the web app. Script snippets are injected directly as pending actions, which the
 * page runs through processAppPendingActions. Objects meant for RunJavascriptPlugin are buffered
 * in static lists until the plugin calls setRunJsPluginLoaded, which posts the lists to the plugin
 * and makes later calls use postMessage directly. Static launch state (action type, launch flag,
 * payload) is shared between processIntentData, geofenceNotifyUser and sendFrameworkNativeEvent;
 * the last of these sends it and then resets it to defaults.
 */
package com.DrabeVex.pbafa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
  private static MainActivity instance = null;
  /**
   * The most recently constructed activity becomes the static instance.
   */
  public MainActivity() {
    instance = this;
  }

  public static MainActivity getInstance() {
    return instance;
  }

  public static boolean native_action_is_launch = true;
  public static String native_action_type = "standard";
  public static JSONObject native_action_payload = new JSONObject();
  public static boolean isInForeground = false;
  public static WebView webview = null;

  public static String launch_type;
  public static String launch_notification;
  
  public static boolean runJsPluginLoaded = false;
  public static ArrayList<JSONObject> jsQueue = null;
  public static ArrayList<JSONObject> jsonQueue = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Static fields outlive an activity instance within the process, so the buffers and the loaded
    // flag are reset before init can load the plugin.
    runJsPluginLoaded = false;
    jsQueue = new ArrayList<JSONObject>();
    jsonQueue = new ArrayList<JSONObject>();
    super.onCreate(savedInstanceState);
    isInForeground = true;
    super.init();

    webview = (WebView) appView.getEngine().getView();
    webview.addJavascriptInterface(this, "Event");
    webview.getSettings().setTextZoom(100);

    loadUrl(launchUrl);

    // Creates the array that notifyUser later pushes onto.
    sendJavascript("app_pendingActions=[];");

    /* these are defaults override these with values from intent data if found */
    native_action_type = "standard";
    native_action_is_launch = true;
    native_action_payload = new JSONObject();

    Intent intent = getIntent();
    if (intent != null) {
      setIntent(intent);
      processIntentData();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // A new intent arriving at a running activity is still reported as a launch.
    native_action_is_launch = true;
    super.onNewIntent(intent);
    setIntent(intent);
    processIntentData();
  }

  private void processIntentData() {
    Intent i = getIntent();
    Bundle extras = i.getExtras();

    if (extras != null) {
      // Geofence extras override the default type and carry the geofenceId as
      // notification_region_id.
      if (extras.containsKey("geofenceMessage")) {
        native_action_type = "geofence_notification";

        JSONObject payload = new JSONObject();
        try {
          payload.put("notification_region_id", extras.getString("geofenceId"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        native_action_payload = payload;
      }
    }

    Uri data = i.getData();
    // The framework event is sent for every intent, even one without a URL, and it resets the
    // launch state.
    sendFrameworkNativeEvent();

    if(data == null) {
      return;
    }

    // The URL is wrapped as a url.open event, with id AndroidApp and data holding the url string,
    // and it goes through the plugin's JSON channel.
    JSONObject jsonObj = new JSONObject();
    JSONObject extra = new JSONObject();
    try {
      extra.put("url", data.toString());
      jsonObj.put("id","AndroidApp");
      jsonObj.put("event","url.open");
      jsonObj.put("data",extra);
    }  catch (JSONException e) {
      e.printStackTrace();
      Log.v("MainActivity", "JSON exception!");
      Log.v("MainActivity", e.getMessage());
      return;
    }
    sendJsonObject(jsonObj);
  }

  /**
   * For example, a bundle holding a mapped to 1 gives "Bundle{ a => 1; }Bundle", and an empty
   * bundle gives "Bundle{ }Bundle".
   */
  public static String bundle2string(Bundle bundle) {
    if (bundle == null) {
        return null;
    }
    String string = "Bundle{";
    for (String key : bundle.keySet()) {
        string += " " + key + " => " + bundle.get(key) + ";";
    }
    string += " }Bundle";
    return string;
  }

  public void notifyUser(String message){
    // The message is quoted twice: first as a JSON string inside the call, then escaped for the
    // single-quoted push. For example, it's becomes alert("it\'s").
    String script =  quoteForJsString(String.format("window.plugins.LocalNotification.alert(%s)", JSONObject.quote(message)));
    sendJavascript("app_pendingActions.push('"+script+"');");
    sendJavascript("processAppPendingActions();");
  }

  /**
   * Escapes only the characters that would end or break a single-quoted JavaScript literal; U+2028
   * and U+2029 count as line terminators in JavaScript. Double quotes pass through unchanged.
   */
  private static String quoteForJsString(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void geofenceNotifyUser(String geofenceId) {
    /* when the app is in the foreground the event is sent right away */
    native_action_type = "geofence_notification";

    JSONObject payload = new JSONObject();
    try {
      payload.put("notification_region_id", geofenceId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    native_action_payload = payload;
    // In the background nothing is sent; the values stay in the statics until the next
    // sendFrameworkNativeEvent call.
    if ( isInForeground == true ) {
      native_action_is_launch = false; /* app already in use, so this is not a launch */
      sendFrameworkNativeEvent();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    isInForeground = true;
  }

  @Override
  public void onStart() {
    super.onStart();
    isInForeground = true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    isInForeground = false;
  }

  @Override
  public void onRestart()
  {
    isInForeground = true;
    super.onRestart();
  }

  @Override
  public void onStop() {
    super.onStop();
    // We have been backgrounded
    isInForeground = false;
  }

  /**
   * Notify MainActivity in the native Android Code that the RunJavascriptPlugin has initialized.
   */
  public synchronized void setRunJsPluginLoaded() {
    // Runs its body only once; the synchronized send methods share this monitor, so nothing can be
    // buffered after the lists are handed over.
    if (runJsPluginLoaded == true) {
      return;
    }
    runJsPluginLoaded = true;
    appView.getPluginManager().postMessage("setJsQueue",MainActivity.jsQueue);
    appView.getPluginManager().postMessage("setJsonQueue",MainActivity.jsonQueue);
    // Nulling is harmless because, with the flag now true, the send methods no longer touch these
    // lists.
    MainActivity.jsQueue = null;
    MainActivity.jsonQueue = null;
  }

  /**
   * Each map value must be a JSON object string, and a parse error stops the loop but keeps the
   * entries already added. Returns the value under extras, or an empty object if that key is
   * absent.
   */
  public static JSONObject getJsonForExtras(Map<String, String> data) {
    JSONObject params = new JSONObject();

    try {
      for(String key : data.keySet()) {
        params.put(key, new JSONObject(data.get(key)));
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    JSONObject extras;
    try {
      extras = (JSONObject) params.get("extras");
    } catch (JSONException e) {
      e.printStackTrace();

      extras = new JSONObject();
    }

    return extras;
  }

  public void sendFrameworkNativeEvent() {

    JSONObject options = new JSONObject();

    try {
      options.put("action_type",MainActivity.native_action_type);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      options.put("is_launch",MainActivity.native_action_is_launch);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      options.put("payload",MainActivity.native_action_payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Replaces the pending array, so only this action is pending. With defaults, it queues
    // handleAction({"action_type":"standard","is_launch":true,"payload":{}}), which runs now only
    // if app_ready is true.
    sendJavascript("app_pendingActions=[]; app_pendingActions.push('" + quoteForJsString("ai.LaunchAndNotificationHandler.handleAction(" + options.toString() + ");") + "'); if( typeof(app_ready) !== 'undefined' && app_ready === true ) { processAppPendingActions(); }");

    /* reset to defaults */
    MainActivity.native_action_type = "standard";
    MainActivity.native_action_is_launch = true;
    MainActivity.native_action_payload = new JSONObject();
  }

  public void sendJavascript(String payload) {
    appView.sendJavascript(payload);
  }

  public synchronized void sendJavascriptObject(JSONObject json) {
    // Before the plugin loads, the list exists because onCreate created it.
    if(runJsPluginLoaded) {
      appView.getPluginManager().postMessage("runJavascriptInJsApp",json);
    } else {
      MainActivity.jsQueue.add(json);
    }
  }

  public synchronized void sendJson(String jsonString) {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("id","AndroidApp");
      jsonObj.put("event","sendJson");
      // A string that is not a JSON object is logged and the call sends nothing.
      jsonObj.put("data",new JSONObject(jsonString));
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    if(runJsPluginLoaded) {
      appView.getPluginManager().postMessage("sendJsonToJsApp",jsonObj);
    } else {
      MainActivity.jsonQueue.add(jsonObj);
    }
  }

  public synchronized void sendJsonObject(JSONObject json) {
    if(runJsPluginLoaded) {
      appView.getPluginManager().postMessage("sendJsonToJsApp",json);
    } else {
      MainActivity.jsonQueue.add(json);
    }
  }
}
