// Stand-in for the Unity engine's player: not the engine, only what MainActivity uses of it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
		currentActivity = (Activity) context;
	}

	public Bundle getSettings() {
		return settings;
	}

	// Logs what the game object would receive.
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
