/*
 * Publishes the new activity through UnityPlayer.currentActivity once super.onCreate has run, so
 * plug-in calls made afterwards find a created activity as their host.
 */
package com.jalrorel.game;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's activity and the app's start. It hands itself to the plug-ins as the host's current
 * activity.
 */
public class DuelApplication extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
