/*
 * Queues JSON objects from native code and delivers them to JavaScript callbacks that register
 * through execute. There are two channels: script objects go to executor callbacks, and plain JSON
 * goes to receiver callbacks. Objects posted through onMessage are added to the matching queue,
 * and a queue is drained only once its first callback has registered. Every execute call tells the
 * hosting activity, by reflection, that the plugin is running, so the activity can hand over
 * objects it buffered earlier through the setJsQueue and setJsonQueue messages.
 */
package com.DrabeVex.Plugins.RunJavascript;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class RunJavascriptPlugin extends CordovaPlugin {

  static final String TAG = RunJavascriptPlugin.class.getSimpleName();
  static final String ACTION_EXECUTOR = "registerJavascriptExecutor";
  static final String ACTION_RECEIVER = "registerJsonReceiver";
  /**
   * Until initialize replaces it with the Cordova-created plugin, getInstance returns this bare
   * object, whose queues and callback lists are still null.
   */
  static RunJavascriptPlugin instance = new RunJavascriptPlugin();
  public Activity ctx;

  public ArrayList<CallbackContext> executors;
  public ArrayList<CallbackContext> receivers;

  public List jsQueue;
  public List jsonQueue;
  public Boolean javascriptReady = false;
  public Boolean jsonReady = false;

  public static RunJavascriptPlugin getInstance() {
    return instance;
  }
  
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    this.ctx = this.cordova.getActivity();
    instance = this;

    jsQueue = Collections.synchronizedList(new ArrayList<JSONObject>());
    jsonQueue = Collections.synchronizedList(new ArrayList<JSONObject>());

    executors = new ArrayList<CallbackContext>();
    receivers = new ArrayList<CallbackContext>();
  }

  public void notifyMainActivity() {
    try {
      // getDeclaredMethod finds only methods declared on the activity's own class, not inherited
      // ones; any failure, including a missing method, is logged and ignored.
      Method setPluginLoaded = ctx.getClass().getDeclaredMethod("setRunJsPluginLoaded");
      setPluginLoaded.invoke(this.ctx);
    } catch( Exception e ) {
      Log.v(TAG, "failed to notify MainActivity!");
      Log.v(TAG, e.getMessage());
    }
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    // This runs for every action, including invalid ones; the activity's method returns early
    // after its first run.
    notifyMainActivity();
    if(ACTION_EXECUTOR.equals(action)) {
      this.executors.add(callbackContext);
      // The ready flags are never cleared, so once a callback exists, each later onMessage
      // delivers at once.
      this.javascriptReady = true;
      sendJavascriptQueue();
    } else if(ACTION_RECEIVER.equals(action)) {
      this.receivers.add(callbackContext);
      this.jsonReady = true;
      sendJsonQueue();
    } else {
      Log.d(TAG, "Invalid action: " + action + " passed");
      return false;
    }
    return true;
  }

  @Override
  public Object onMessage(String id, Object data) {
    if(id.equals("runJavascriptInJsApp")) {
      synchronized (this.jsQueue) {
        this.jsQueue.add((JSONObject) data);
      }
      if(this.javascriptReady) {
        sendJavascriptQueue();
      }
    }
    if(id.equals("sendJsonToJsApp")) {
      synchronized (this.jsonQueue) {
        this.jsonQueue.add((JSONObject) data);
      }
      if(this.jsonReady) {
        sendJsonQueue();
      }
    }
    if(id.equals("setJsQueue")) {
      // Adopts the activity's buffered list as the queue and flushes it right away if an executor
      // has already registered.
      this.jsQueue = Collections.synchronizedList((ArrayList<Object>) data);
      if(this.javascriptReady) {
        sendJavascriptQueue();
      }
    }
    if(id.equals("setJsonQueue")) {
      this.jsonQueue = Collections.synchronizedList((ArrayList<Object>) data);
      if(this.jsonReady) {
        sendJsonQueue();
      }
    }
    return null;
  }

  public void sendJavascriptQueue() {
    if(this.javascriptReady == false) {
      return;
    }
    sendQueue(this.jsQueue, this.executors);
  }

  public void sendJsonQueue() {
    if(this.jsonReady == false) {
      return;
    }
    sendQueue(this.jsonQueue, this.receivers);
  }

  /**
   * Each object is removed before it is sent, so it reaches every callback registered at that
   * moment exactly once. When called through the two gated methods, the callback list is
   * non-empty, because a ready flag is set only after a callback is added.
   */
  public void sendQueue(List queue, ArrayList<CallbackContext> receivers) {
    PluginResult.Status status = PluginResult.Status.OK;
    synchronized (queue) {
      Iterator itr = queue.iterator();
      while(itr.hasNext()) {
        JSONObject jsonObj = (JSONObject) itr.next();
        String data = jsonObj.toString();
        // Removing through the iterator while holding the list's lock avoids a
        // ConcurrentModificationException.
        itr.remove();
        PluginResult result;
        for(CallbackContext receiver : receivers) {
          result = new PluginResult(status, data);
          // Keeping the callback lets the same JavaScript callback receive every later object.
          result.setKeepCallback(true);
          receiver.sendPluginResult(result);
        }
      }
    }
  }
}
