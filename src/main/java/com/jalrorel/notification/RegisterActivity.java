/*
 * Registers the device with GCM on a background thread and sends the registration id to
 * GameManager.OnRegisteredId on the UI thread.
 */
package com.jalrorel.notification;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class RegisterActivity {

		static GoogleCloudMessaging gcm;
		static String regId;
	    static final String GOOGLE_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	    
	    private static final String TAG = "Unity";

	    public static void registerId() {
	    	new AsyncTask<Void, Void, String>() {
	    		@Override
	    		protected String doInBackground(Void... args) {
	    			String msg = "";
	    			try {
	    				if (gcm == null) {
	    					gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
	    				}
	    				// register blocks on the network, which is why it runs in doInBackground.
	    				regId = gcm.register(GOOGLE_PROJECT_NUMBER);
	    				msg = "Device registered, registration ID=" + regId;
	    			} catch (Exception ex) {
	    				msg = "Error :" + ex.getMessage();
	    				Log.d(TAG, "RegisterActivity: " + msg);
	    			}
	    			return msg;
	    		}

	    		@Override
	    		protected void onPostExecute(String msg) {
	    			// regId is static and not reset on failure, so a failed call after an earlier
	    			// success still sends the earlier id.
	    			if (regId != null) {
	    				UnityPlayer.UnitySendMessage("GameManager", "OnRegisteredId", regId);
	    			}
	    		}
	    	}.execute(null, null, null);
	    }
	}
