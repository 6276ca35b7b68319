/*
 * Cordova plugin with one action that sends a text message to one or more numbers through the
 * platform SmsManager. execute reads the number and text from the arguments, sends them, and
 * reports the outcome through the callback.
 */
package com.DrabeVex.Plugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SmsPlugin extends CordovaPlugin {

    public CallbackContext callback;
	private Activity ctx;
    public final String ACTION_SEND_SMS = "SendSMS";

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);     
		ctx = this.cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // INVALID_ACTION stays as the result for any other action name. A result is always sent,
        // and false is returned both for other actions and for bad arguments.
        PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		boolean haveResult = false;		
		
        if (action.equals(ACTION_SEND_SMS)) {
			try {
				String phoneNumber = args.getString(0);
				String message = args.getString(1);
				// The flag is set before sending, so it is already true when sendSMS runs.
				haveResult = true;
				sendSMS(phoneNumber, message);				
				result = new PluginResult(PluginResult.Status.OK);
			} catch (JSONException e) {
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
				haveResult = false;
			}			
        }
		
		callbackContext.sendPluginResult(result);
        return haveResult;
    }

	private void sendSMS(String phoneNumber, String message) {
		SmsManager smsManager = SmsManager.getDefault();
		// create the PendingIntent parameter
		Intent sentIntent = new Intent();
		sentIntent.setPackage(ctx.getPackageName());
		// A single immutable PendingIntent is shared by every part and every recipient.
		PendingIntent piSend = PendingIntent.getActivity(ctx, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE);
		
		// a long text goes out in parts, each with the sent intent
		ArrayList<String> parts = smsManager.divideMessage(message);
		// nCopies gives a list with one entry per part, matching the per-part list that
		// sendMultipartTextMessage takes.
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), piSend));

		// several recipients may be given, separated by commas
		String [] phoneNumbers = phoneNumber.split(", *");
		for (int x = 0; x < phoneNumbers.length; x++) { 
			String myPhoneNumber = phoneNumbers[x];		
			// The same parts are sent to each number in turn, and no delivery intents are
			// requested.
			smsManager.sendMultipartTextMessage(myPhoneNumber, null, parts, sentIntents, null);    
		}
	}
	
}
