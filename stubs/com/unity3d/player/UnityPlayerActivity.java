// Stand-in for the Unity engine's activity: not the engine, only the player field that MainActivity fills.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's own onCreate creates mUnityPlayer; this stub leaves it null.
 */
public class UnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;
}
