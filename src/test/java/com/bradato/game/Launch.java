/*
 * Builds a launch intent from the link and screentype system properties, runs MainActivity through
 * startup under Robolectric, and prints the requested orientation, the full-screen flag and the
 * static start data.
 */
package com.bradato.game;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Starts MainActivity as Android would: mvn -q test -Dtest=Launch [-Dscreentype=N] [-Dlink=URI]
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		// Routes android.util.Log output to the console so the activity's logging appears next to
		// the printed result.
		ShadowLog.stream = System.out;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String link = System.getProperty("link");
		if (link != null) {
			// A link replaces the plain launch with a VIEW intent carrying that URI; the
			// screentype extra is then added to whichever intent remains.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		String screentype = System.getProperty("screentype");
		if (screentype != null) {
			// A non-numeric property makes parseInt throw before the activity starts.
			intent.putExtra("screentype", Integer.parseInt(screentype));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		boolean fullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		System.out.println("orientation=" + activity.getRequestedOrientation() + " fullScreen=" + fullScreen
				+ " startData=" + MainActivity.startData);
	}
}
