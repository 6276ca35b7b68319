/*
 * Turns geofence transitions delivered through ReceiveGeofenceTransitionIntentService into local
 * notifications, handling enter and exit in the same way for each triggered id. The intent is
 * expected to carry a geofenceMessages extra that maps each request id to an object holding the
 * geofence id. Per-geofence settings (message, interval, last shown time in seconds) come from the
 * private "GeofenceData" preferences that LocalNotification writes at registration. This class
 * throttles against those settings and records the new last time. Before notifying, it also tries
 * to call geofenceNotifyUser(String) by reflection on the activity that LocalNotification holds.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingReceiver extends ReceiveGeofenceTransitionIntentService {

    // Handle a positive trigger
    @Override
    protected void onEnteredGeofences(String[] ids, Intent intent) {
        Log.d(GeofencingReceiver.class.getName(), "onEnter");
        // Each id is a request id such as "shop0". A JSON error stops only that id's notification,
        // and the loop goes on with the rest.
        for (String id : ids) {
            try {
                displayNotification(id, intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Handle a negative trigger
    @Override
    protected void onExitedGeofences(String[] ids, Intent intent) {
        Log.d(GeofencingReceiver.class.getName(), "onExit");
        for (String id : ids) {
            // Which of the two handlers fires is set by the trigger chosen when the geofence was
            // registered.
            try {
                displayNotification(id, intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    // Show a notification for a triggered geofence, at most once per stored interval
    public void displayNotification(String id, Intent intent) throws JSONException {
    	SharedPreferences memory = this.getSharedPreferences("GeofenceData", MODE_PRIVATE);
    	SharedPreferences.Editor editor = memory.edit();
    	// Seconds, the same unit as the stored "interval" and "last" values.
    	long nowtime = System.currentTimeMillis()/1000;

    	String message = null;
    	Bundle bundle = intent.getExtras();
    	String geofenceId = null;
    	// Without the extra, message and geofenceId stay null and the notification is posted
    	// without throttling or stored text.
    	if(bundle != null && bundle.containsKey("geofenceMessages")) {
    		JSONObject geofenceMessages = new JSONObject(bundle.getString("geofenceMessages"));
    		// getJSONObject throws JSONException if the request id is not in the map, which ends
    		// the call without a notification.
    		geofenceId = geofenceMessages.getJSONObject(id).getString("id");
    		String sharedKey = "geofence_"+geofenceId;
    		// The default used when nothing is stored is a one-day interval with last set to 0, so
    		// the first trigger always passes.
    		String saved = memory.getString(sharedKey, "{\"id\":\""+geofenceId+"\",\"message\":\"\",\"interval\":\"86400\",\"last\":\"0\"}");
    		
    		JSONObject currentSettings = new JSONObject(saved);
    		message = currentSettings.getString("message");
    		long timeInterval = Long.parseLong(currentSettings.getString("interval"), 10);
    		long lastTime = Long.parseLong(currentSettings.getString("last"), 10);
    		// Example: with interval 86400, last 1000000 and now 1050000, the difference of 50000
    		// is below the interval, so nothing is shown. At now 1086400 the difference equals the
    		// interval, which is not less, so the notification is shown.
    		if(nowtime-lastTime < timeInterval) {
    			return;
    		}
    		
    		// The last time is only updated when a notification is actually shown. apply writes
    		// asynchronously.
    		currentSettings.put("last", nowtime);	
    		editor.putString(sharedKey, currentSettings.toString());
    		editor.apply();
    		
    		bundle.putString("geofenceMessages", geofenceMessages.toString());
    		bundle.putString("geofenceId", geofenceId);
    		
			// let the activity react, if it defines geofenceNotifyUser(String)
			try {
				// getDeclaredMethod finds only a method declared on the activity's exact class,
				// not an inherited one. Any failure is swallowed, and the notification is still
				// posted.
				Class<?> c = LocalNotification.getInstance().ctx.getClass();
				Method method = c.getDeclaredMethod("geofenceNotifyUser", String.class);
				method.invoke(LocalNotification.getInstance().ctx, geofenceId);			
			} catch (Exception e) {
			}
    	} 

        // Create an explicit content Intent that starts the main Activity
    	Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With SINGLE_TOP, an activity already on top receives this intent through onNewIntent
        // instead of a new instance being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // These extras tell the opened activity which geofence led to it.
        notificationIntent.putExtra("geofenceMessage", message);
        notificationIntent.putExtra("geofenceId", geofenceId);

        //Return the application's label resource
        int label = this.getApplicationContext().getApplicationInfo().labelRes;
        
        //Return a localized, styled CharSequence from the application's package's default string table.
        String applicationName = this.getApplicationContext().getString(label);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // In the vibrate pattern, the first value is the delay before starting, and the rest
        // alternate between vibrating and pausing, each for 1000 ms.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(this.getApplicationContext().getApplicationInfo().icon)
            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
            .setContentTitle(applicationName)
            .setContentText(message)
            .setSound(alarmSound)
            .setAutoCancel(true);
        // id.hashCode() serves as both the request code and the notification id. A repeat trigger
        // for the same request id therefore replaces its earlier notification, and
        // FLAG_UPDATE_CURRENT refreshes the extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent); 
        NotificationManager mNotifyMgr =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        mNotifyMgr.notify(id.hashCode(), notification);
    }

    @Override
    protected void onError(int errorCode) {
        // Errors are only logged, and nothing is reported back to the plugin.
        Log.e(GeofencingReceiver.class.getName(), "Error: " + errorCode);
    }

}
