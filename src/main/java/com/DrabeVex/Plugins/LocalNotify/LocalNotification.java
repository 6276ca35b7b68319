/*
 * Cordova plugin that registers location-triggered notifications. execute stores the callback and
 * arguments, then either starts monitoring right away or first asks for fine location and resumes
 * from onRequestPermissionResult. startMonitoringRegions parses the JSON request into one Geofence
 * per circle. It also writes each notification's message and interval into the "GeofenceData"
 * preferences that GeofencingReceiver reads, then passes the fences and the request-id map to
 * GeofencingRegisterer with this plugin as the callback. A static instance, replaced in
 * initialize, lets GeofencingReceiver reach the current activity.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification extends CordovaPlugin implements GeofencingRegistererCallbacks{

    static final String TAG = LocalNotification.class.getSimpleName();
    public static final String ACTION = "registerCallback";
    /**
     * Kept together with fenceData so that the permission callback can finish the same request
     * that execute started.
     */
    public CallbackContext callback;
    public Activity ctx;
    public static final int LOCATION_REQ = 0;
    public static final String FINE_LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
    public JSONArray fenceData;
    public JSONObject geofenceMessages;
    public ArrayList<Geofence> geofenceStore;
    /**
     * The default instance has a null ctx until Cordova's initialize replaces it with the real
     * plugin.
     */
    static LocalNotification instance = new LocalNotification();

    public static LocalNotification getInstance() {
    	return instance;
    }   	
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.ctx = this.cordova.getActivity();
    	instance = this;
    }
    

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // Both values are saved before the permission check, because onRequestPermissionResult
        // needs them later.
        this.callback = callbackContext;
        this.fenceData = data;
        if(action.equals("startMonitoringNotifications")){
            if(cordova.hasPermission(FINE_LOCATION)){
                startMonitoringRegions(data, callbackContext);
            } else {
                // No result is sent here; the callback is answered once the permission result
                // arrives.
                cordova.requestPermission(this, LOCATION_REQ, FINE_LOCATION);
                return true;
            }
        }else{
            // Unknown actions are only logged, and true is still returned with no result sent.
            Log.d(TAG, "Invalid action: " + action + " passed");
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied grant sends an ERROR result and stops, so monitoring starts only when
        // every requested permission was granted.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                this.callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission Denied"));
                return;
            }
        }

	 if (requestCode == LOCATION_REQ) {
        	startMonitoringRegions(this.fenceData, this.callback);
	 }
    }

    public void startMonitoringRegions(JSONArray data, CallbackContext context){
        // The result starts as OK and is replaced only on JSONException. It is sent once, at the
        // end.
        PluginResult result = new PluginResult(PluginResult.Status.OK);

        try {
            parseGeofenceList(data);
            Log.d("Geofencing", "Registering geofences");
            // A new registerer is built on each call, using the cached activity.
            GeofencingRegisterer geofencingRegisterer = new GeofencingRegisterer(this.ctx);
            geofencingRegisterer.setGeofencingCallback(this);
            geofencingRegisterer.registerGeofences(parseGeofenceList(data), this.geofenceMessages);
        } catch (JSONException e) {
            Log.d("Geofencing", "Registering geofences FAILED");
            e.printStackTrace();
            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
        }
        context.sendPluginResult(result);
    }
    
    /**
     * data[0] must be a JSON string with a "notifications" array. Each entry has message, id,
     * interval (seconds as a string), trigger and locations.circle, and each circle holds
     * circleRadius, lat and lng as strings.
     */
    public ArrayList<Geofence> parseGeofenceList(JSONArray data) throws JSONException {
    	SharedPreferences memory = this.ctx.getSharedPreferences("GeofenceData", Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = memory.edit();

    	// Both fields are rebuilt on every call, so fences from an earlier request are not carried
    	// over.
    	this.geofenceMessages = new JSONObject();
    	this.geofenceStore = new ArrayList<Geofence>();
        JSONArray notifications = new JSONObject(data.getString(0)).getJSONArray("notifications");
        for(int i = 0; i < notifications.length(); i++){

            JSONObject notification = notifications.getJSONObject(i);
            String message = notification.getString("message");
            String geofenceId = notification.getString("id");
            String sharedKey = "geofence_"+geofenceId;
            // The interval is parsed as base 10. A value of 0 becomes 86400 seconds (one day), and
            // a non-numeric value throws NumberFormatException.
            long timeInterval = Long.parseLong(notification.getString("interval"), 10);
            if(timeInterval==0) {
            	timeInterval=86400;
            }
            JSONObject geofenceMessage = new JSONObject();
            geofenceMessage.put("id", geofenceId);
            // The stored entry is read so that "last" survives re-registration. Example: a stored
            // last of 1050000 is kept while the message and interval are overwritten, so
            // throttling goes on across calls.
            String currentMessage = memory.getString(sharedKey, "{\"id\":\"\",\"message\":\"\",\"interval\":\"86400\",\"last\":\"0\"}");
            JSONObject currentSettings = new JSONObject(currentMessage);
            String oldMessage = currentSettings.getString("message");
            long oldtimeInterval = Long.parseLong(currentSettings.getString("interval"));
            long lastTime = Long.parseLong(currentSettings.getString("last"));
            currentSettings.put("id", geofenceId);
            currentSettings.put("message", message);
            currentSettings.put("interval", timeInterval);
            currentSettings.put("last", lastTime);
            editor.putString(sharedKey, currentSettings.toString());
            // commit writes synchronously, once per notification, so the settings are on disk
            // before the geofences are registered.
            editor.commit();
            //Parse "circle" array
            JSONArray circles = notification.getJSONObject("locations").getJSONArray("circle");
            // Any trigger other than "arriving" becomes an exit transition.
            int trigger = notification.getString("trigger").equals("arriving") ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            //WARNING, BUILDING IS DONE INSIDE THE FOR LOOP, NOT OUTSIDE!!!
            if(circles.length() > 0) {
                for (int j = 0; j < circles.length(); j++) {	
                    // Each circle gets its own request id made of the geofence id plus the circle
                    // index. Example: id "shop" with two circles gives "shop0" and "shop1", both
                    // mapping to {"id":"shop"}, which GeofencingReceiver uses to find the stored
                    // settings.
                    geofenceMessages.put(geofenceId+j, geofenceMessage);

                    JSONObject c = circles.getJSONObject(j);
                    // Coordinates and radius arrive as strings and are parsed to float. A
                    // malformed value throws NumberFormatException.
                    float radius = Float.parseFloat(c.getString("circleRadius"));
                    float latitude = Float.parseFloat(c.getString("lat"));
                    float longitude = Float.parseFloat(c.getString("lng")); 
                    
                    //Build the Geofence object
                    Geofence geofence = new Geofence.Builder()
                            // Set the request ID, string to identify the geofence.
                            .setRequestId(geofenceId+j)

                            // Set the circular region of this geofence.
                            .setCircularRegion(
                                    latitude,
                                    longitude,
                                    radius
                            )

                            // Set the expiration duration of the geofence; it never expires.
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)

                            // Set the transition types of interest. Alerts are only generated for these
                            // transition.
                            .setTransitionTypes(trigger)

                            // Create the geofence.
                            .build();
                    geofenceStore.add(geofence);
                }
            }
        }

        Log.d("GEO", geofenceStore.toString());
        // The returned list is the same object that is kept in geofenceStore.
        return geofenceStore;
    }

    @Override
    public void onGeofencesRegisteredSuccessful(){
        Log.v(TAG, "Geofences Registered");
    }
    
    public void sendResultBack(String msg, String message){
        
    }
    
    // NOT NEEDED
    @Override
    public void onApiClientSuspended() {

    }

    // NOT NEEDED
    @Override
    public void onApiClientConnected() {

    }

    // NOT NEEDED
    @Override
    public void onApiClientConnectionFailed(ConnectionResult result) {

    }

}
