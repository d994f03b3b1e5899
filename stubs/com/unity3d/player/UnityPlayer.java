// Stand-in for the Unity engine's player, the host that loads these plug-ins; the engine itself is not
// rebuilt. It holds the game's activity and logs each message sent to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Unity calls the script method; this stub only logs it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
