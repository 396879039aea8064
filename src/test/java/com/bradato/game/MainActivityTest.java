/*
 * Drives MainActivity under Robolectric and checks what it visibly does: window and orientation
 * setup, battery and network readings, start data from deep links, toasts, clipboard, dialogs,
 * started intents and messages to the game object. Game messages are read back from log entries
 * tagged "Unity", which UnityPlayer.UnitySendMessage writes as object.method: message.
 * MainActivity's static fields are reset before each test, and results from work finished on other
 * threads are awaited by polling.
 */
package com.bradato.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void resetStatics() {
		MainActivity.startData = "";
		MainActivity._onStartstate = true;
		MainActivity.UploadURL = "";
	}

	private static ActivityController<MainActivity> start(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible; tests that later need pause,
		// stop, destroy or newIntent keep the controller rather than the activity.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN)).get();
	}

	private static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private static List<String> sentToUnity() {
		// Returns, in order, the text of every log entry tagged "Unity", one entry per message
		// sent to the game.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails with "timed out" after 10 seconds; used for results that
		// arrive after the call under test has returned.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void startMakesThePlayerTheFullScreenContentAndRegistersForBattery() {
		MainActivity activity = start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(activity, MainActivity.getInstance());
		// After startup the result string holds the initialization message, and the application
		// has a receiver registered for ACTION_BATTERY_CHANGED.
		assertEquals("初始化完成！", activity.getResultString());
		assertFalse(shadowOf((Application) activity.getApplicationContext())
				.getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
	}

	@Test
	public void screentypeExtraSetsOrientation() {
		int[][] cases = {{0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
				{6, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
				{3, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}};
		for (int[] c : cases) {
			Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("screentype", c[0]);
			assertEquals("screentype " + c[0], c[1], start(intent).get().getRequestedOrientation());
		}
		// With no screentype extra, the requested orientation is portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
	}

	@Test
	public void batteryLevelFollowsTheLastBroadcastUntilDestroy() {
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		// Before any broadcast the level reads 100; after level 45 on a scale of 50 it reads 90,
		// that is, 45 out of 50 as a percentage.
		assertEquals(100, activity.GetBatteryLevel());
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		activity.sendBroadcast(battery.putExtra("level", 45).putExtra("scale", 50));
		// The broadcast is delivered through the main looper, so the looper is idled before the
		// level is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(90, activity.GetBatteryLevel());
		controller.destroy();
		assertTrue(shadowOf((Application) activity.getApplicationContext()).getReceiversForIntent(battery).isEmpty());
	}

	@Test
	public void startDataComesFromTheLinkOnce() {
		MainActivity activity = start(link("com.bradato.game://start?t=room42")).get();
		// A read returns the t parameter and clears it, so a second read is empty. A later launch
		// whose link has no t leaves the shared static value empty, even when read through the
		// first activity.
		assertEquals("room42", activity.getStartData());
		assertEquals("", activity.getStartData());
		start(link("com.bradato.game://start?x=1"));
		assertEquals("", activity.getStartData());
	}

	@Test
	public void onlyTheFirstNewIntentAfterStopIsRead() {
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		// With the gate closed, a new intent is ignored. After stop, the first link is taken and
		// the second one is not.
		MainActivity._onStartstate = false;
		controller.newIntent(link("com.bradato.game://start?t=ignored"));
		assertEquals("", activity.getStartData());
		controller.pause().stop();
		controller.newIntent(link("com.bradato.game://start?t=first"));
		controller.newIntent(link("com.bradato.game://start?t=second"));
		assertEquals("first", activity.getStartData());
	}

	@Test
	public void tipsAreLoggedAndShownInTheOneToast() {
		MainActivity activity = start();
		// With false, the tip is only logged under "ltt"; the one-argument form also shows it as a
		// toast.
		activity.showTip("quiet", false);
		assertEquals(0, ShadowToast.shownToastCount());
		activity.showTip("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		Toast toast = ShadowToast.getLatestToast();
		activity.U2P("hi");
		assertEquals("FormUnity:hi", ShadowToast.getTextOfLatestToast());
		activity.startListen();
		assertEquals("完成！", activity.getResultString());
		// The toast captured before U2P and startListen is still the latest one, so tips and U2P
		// reuse a single Toast instance.
		assertSame(toast, ShadowToast.getLatestToast());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ltt");
		assertEquals("quiet", logs.get(0).msg);
		assertEquals("hello", logs.get(1).msg);
	}

	@Test
	public void networkTypeFollowsTheActiveNetwork() {
		MainActivity activity = start();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[][] cases = {{ConnectivityManager.TYPE_WIFI, 2}, {ConnectivityManager.TYPE_MOBILE, 1},
				{ConnectivityManager.TYPE_ETHERNET, 0}};
		for (int[] c : cases) {
			// Each case replaces the active network before reading it; clearing the network after
			// the loop must also give 0.
			shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
			assertEquals("type " + c[0], c[1], activity.getNetworkType());
		}
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(0, activity.getNetworkType());
	}

	@Test
	public void copyTextSetsThePrimaryClip() {
		MainActivity activity = start();
		activity.CopyText("copied");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void messagesReachTheGameObject() {
		MainActivity activity = start();
		// LinkedHashMap keeps insertion order, so Map2Str yields "{a=1},{b=x}," after the prefix;
		// the expected list also shows Msg2Unity dropping both \r and \n.
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("a", 1);
		map.put("b", "x");
		activity.P2U("plain");
		activity.Map2Str("pre", map);
		activity.sendMsg2Unity("line1\r\nline2\n");
		activity.sendDownImage2Unity("/disk/img.png");
		activity.MsgPayInfo("ok", "7", "done");
		activity.PushReceivePayloadData("payload");
		assertEquals(List.of("XPhoneObject.P2U: plain",
				"XPhoneObject.P2U: pre{a=1},{b=x},",
				"XPhoneObject.Msg2Unity: line1line2",
				"XPhoneObject.DownImage2Unity: /disk/img.png",
				"XPhoneObject.MsgPayInfo: {status:\"ok\",payID:\"7\",payResult:\"done\"}",
				"XPhoneObject.PushReceivePayloadData: payload"), sentToUnity());
	}

	@Test
	public void deviceInfoNamesModelOsAndAppVersion() {
		start();
		assertEquals("Device:" + Build.MODEL + " OS Version:" + Build.VERSION.RELEASE + " AppVersion:1.0",
				MainActivity.getDeviceInfo());
	}

	@Test
	public void bugAlertShowsADialogThatOkDismisses() {
		start();
		MainActivity.unityBugAlert("boom");
		// The dialog only appears once the main looper runs, so the looper is idled both before
		// checking it and after clicking OK.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("unity出现异常错误,确保联网上传服务器！", shadowOf(dialog).getTitle().toString());
		assertEquals("boom", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void installApkStartsTheInstaller() {
		MainActivity activity = start();
		activity.installapk("/sdcard/game.apk");
		// The installer is requested through a VIEW intent with a file URI and the APK MIME type.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), started.getData());
		assertEquals("application/vnd.android.package-archive", started.getType());
	}

	@Test
	public void restartFinishesAndRelaunches() throws InterruptedException {
		MainActivity activity = start();
		activity.restartApplication();
		assertTrue(activity.isFinishing());
		// The kill may be recorded only after restartApplication returns, so the test waits for it
		// before checking that MainActivity was started again with CLEAR_TOP.
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void downloadImgSavesTheImageAndTellsTheGame() throws Exception {
		MainActivity activity = start();
		// A local file reached through a file: URL lets the download run without a network. The
		// copy must land in the cache directory under the same name with the same bytes, and the
		// game receives its absolute path.
		File image = File.createTempFile("pic", ".png");
		Files.write(image.toPath(), new byte[] {1, 2, 3, 4});
		activity.downloadImg(image.toURI().toURL().toString());
		waitFor(() -> !sentToUnity().isEmpty());
		File saved = new File(activity.getCacheDir(), image.getName());
		assertEquals(List.of("XPhoneObject.DownImage2Unity: " + saved.getAbsolutePath()), sentToUnity());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void downloadImgOfAMissingAddressSendsNothing() throws Exception {
		MainActivity activity = start();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// The failed download reports FileNotFoundException on System.err after downloadImg
		// returns, so stderr is captured to detect completion; finally restores the old stream
		// even on timeout.
		System.setErr(new PrintStream(err, true));
		try {
			activity.downloadImg(new File("missing.png").toURI().toURL().toString());
			waitFor(() -> err.toString().contains("FileNotFoundException"));
		} finally {
			System.setErr(oldErr);
		}
		// A missing source must leave nothing in the cache and send nothing to the game.
		assertFalse(new File(activity.getCacheDir(), "missing.png").exists());
		assertTrue(sentToUnity().isEmpty());
	}

	@Test
	public void setUpImgKeepsTheUploadAddress() {
		start().SetUpImg("http://upload.example/img");
		// The upload address is stored unchanged in the static UploadURL field.
		assertEquals("http://upload.example/img", MainActivity.UploadURL);
	}
}
