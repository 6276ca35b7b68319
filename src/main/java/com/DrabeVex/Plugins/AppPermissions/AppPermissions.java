/*
 * Cordova plugin that answers two JavaScript actions. One reports, as a JSON string, whether the
 * user has notifications enabled for the app and whether coarse location is granted. The other
 * opens the system details screen for this app. Both use the activity cached in initialize, which
 * Cordova runs before any execute call.
 */
package com.DrabeVex.Plugins.AppPermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissions extends CordovaPlugin {
    static final String TAG = "AppPermissions";
    static final String ACTION_CHECK_PERMISSIONS = "checkPermissions";
    static final String ACTION_OPEN_SETTINGS = "openSettings";
	public Activity activity;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// Cached so that the permission check and the package name lookup below have a context.
		activity = this.cordova.getActivity();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {


		// Returning false for any other action makes Cordova report an invalid action to the
		// JavaScript caller.
		if(ACTION_CHECK_PERMISSIONS.equals(action)) {
			checkPermissions(callbackContext);
			return true;
		}else if(ACTION_OPEN_SETTINGS.equals(action)) {
			openSettings(callbackContext);
			return true;
		}
		return false;
	}

	public void checkPermissions(CallbackContext callbackContext) {
		// This reflects the user's per-app notification switch rather than a runtime permission
		// grant.
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.cordova.getActivity().getApplicationContext());

		boolean hasPermission_push = notificationManagerCompat.areNotificationsEnabled();
		// Only ACCESS_COARSE_LOCATION is checked, so the value is true whenever coarse location is
		// granted.
		boolean hasPermission_location =
				ContextCompat.checkSelfPermission(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		try {
			JSONObject results = new JSONObject();
			results.put("hasPermission_push", hasPermission_push);
			results.put("hasPermission_location", hasPermission_location);
			results.put("success", true);

			// The reply is sent as text, for example
			// {"hasPermission_push":true,"hasPermission_location":false,"success":true}, so the
			// JavaScript side must parse it.
			callbackContext.success(results.toString());
		} catch (JSONException e) {
			// The fallback builds the same fields by hand, so the caller still gets success with
			// both booleans, which %b prints as true or false.
			callbackContext.success(String.format("{\"success\":true,\"hasPermission_push\":%b,\"hasPermission_location\":%b}", hasPermission_push, hasPermission_location));
		}
	}

	public void openSettings(CallbackContext callbackContext) {
		// The literal default keeps the reply valid if the JSON put throws.
		String data = "{\"success\":true}";
		try {
			JSONObject response = new JSONObject();
			response.put("success", true);
			data = response.toString();
		} catch (JSONException e) { }

		// Success is sent before the settings screen is launched, so the callback reports nothing
		// about whether it opened.
		callbackContext.success(data);
		
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI selects this app's own details page.
		Uri uri = Uri.fromParts("package", this.activity.getPackageName(), null);
		intent.setData(uri);
		// started from the application context, so it needs its own task
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.activity.getApplicationContext().startActivity(intent);
	}
}
