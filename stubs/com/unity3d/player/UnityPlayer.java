// Stand-in for Unity's player (the engine that hosts these plugins), which can't run here.
// It keeps the activity the plugins reach Unity through, and logs each message that the plugins
// send to a GameObject instead of delivering it to C#.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** The activity that hosts the game; set when it is created. */
	public static Activity currentActivity;

	/** Logs "gameObject.method(message)" with the tag Unity. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
