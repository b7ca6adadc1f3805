/*
 * Robolectric tests drive MainActivity through its launch, start, rate, refresh, options menu and
 * back paths against a shadowed WifiManager. connect() runs before each test and sets a default
 * connection, and connectTo swaps the WifiInfo that the manager reports, so a test can change the
 * connection before it launches or clicks. The start count runs off the main thread and posts its
 * text to the main looper. Tests therefore poll activity.i with short sleeps, then call idle()
 * before they read LinkSpeed. assertMeter checks the meter against the expected signal band by the
 * drawable's resource id.
 */
package com.example.nugget.games.wifi.link.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;

import java.net.InetAddress;
import java.util.Arrays;

import nugget.games.wifi.link.speed.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private WifiManager wifi;

	@Before
	public void connect() throws Exception {
		// connectTo writes to this manager's shadow, so wifi must be assigned before the first
		// connectTo call.
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		connectTo("HomeNet", "192.168.1.23", -60, 54);
	}

	/**
	 * This replaces the whole reported connection; it changes what the activity shows only if it
	 * runs before a launch or a start click.
	 */
	private void connectTo(String ssid, String ip, int rssi, int linkSpeed) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(info).setRssi(rssi);
		shadowOf(info).setLinkSpeed(linkSpeed);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/* Starts the app as Android's launcher would. */
	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void assertMeter(MainActivity activity, int drawable) {
		ImageView meter = activity.findViewById(R.id.sigLevel);
		// getCreatedFromResId gives the resource id the drawable was inflated from, so this
		// compares ids, not images.
		assertEquals(drawable, shadowOf(meter.getDrawable()).getCreatedFromResId());
	}

	private static void idle() {
		// Runnables posted to the main looper wait until this call, so text set by a background
		// thread stays unchanged until then.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsConnection() {
		MainActivity activity = launch();
		assertEquals(wifi.getConnectionInfo().getSSID(), activity.SSIDtext.getText().toString());
		assertEquals("192.168.1.23", activity.IPtext.getText().toString());
		assertMeter(activity, R.drawable.signal_strength_5s);
	}

	@Test
	public void startReadsConnectionAgainAndCountsToLinkSpeed() throws Exception {
		MainActivity activity = launch();
		for (int speed : new int[] {7, 2}) { // the second run counts from 0 again
			connectTo("Office", "10.0.0.7", -88, speed);
			activity.start.performClick();
			// This waits at most 100 × 20 ms = 2 s for the counter to reach the link speed.
			for (int t = 0; t < 100 && activity.i < speed; t++) {
				Thread.sleep(20);
			}
			// For speed 7 the final text is "07". It must still differ here, which shows the last
			// update is posted to the main looper and not set directly by the counting thread.
			assertNotEquals("0" + speed, activity.LinkSpeed.getText().toString());
			idle();
			assertEquals("0" + speed, activity.LinkSpeed.getText().toString());
		}
		assertEquals(wifi.getConnectionInfo().getSSID(), activity.SSIDtext.getText().toString());
		assertEquals("10.0.0.7", activity.IPtext.getText().toString());
		// An RSSI of -88 maps to the two-bar meter, which lies between the -85 and -90 entries of
		// the band table below.
		assertMeter(activity, R.drawable.signal_strength_2s);

		connectTo("Office", "10.0.0.7", -88, 3);
		activity.start.performClick();
		activity.start.performClick(); // again while the first count runs: one thread counts
		Thread.sleep(100);
		// This counts live threads whose stacks hold a frame of the runnable's class. A count of 1
		// means the second click started no second count.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(activity.myRunnable.getClass().getName()))).count());
		for (int t = 0; t < 100 && activity.i < 3; t++) {
			Thread.sleep(20);
		}
		idle();
		assertEquals("03", activity.LinkSpeed.getText().toString());
	}

	@Test
	public void startWithWifiOffAsksToEnableIt() {
		MainActivity activity = launch();
		wifi.setWifiEnabled(false);
		activity.start.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enable WiFi", shadowOf(dialog).getTitle().toString());
		// The negative button must leave WiFi off. The later positive button must turn it on.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(wifi.isWifiEnabled());

		activity.start.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void rateOpensStorePage() {
		MainActivity activity = launch();
		activity.rate.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=nugget.games.wifi.link.speed"), intent.getData());
	}

	@Test
	public void refreshReconnectsAndTurnsWifiOn() {
		MainActivity activity = launch();
		WifiConfiguration home = new WifiConfiguration();
		// WifiConfiguration holds an SSID with its surrounding quotes, and getConnectionInfo
		// returns it the same way.
		home.SSID = "\"Home\"";
		wifi.enableNetwork(wifi.addNetwork(home), true);
		// WiFi is turned off first, so the assertion below proves the refresh turned it back on.
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		activity.refreshWifi.performClick();
		assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void optionsMenuIsInflated() {
		assertTrue(launch().onCreateOptionsMenu(new RoboMenu()));
	}

	@Test
	public void backFinishesAndAsksForInterstitial() {
		MainActivity activity = launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// AppBrain's showInterstitial writes one log line under the tag "AppBrain", so exactly one
		// entry means the interstitial was requested once.
		assertEquals(1, ShadowLog.getLogsForTag("AppBrain").size());
	}

	@Test
	public void meterBandsOnLaunchAndOnStart() throws Exception {
		// Each pair is an RSSI and its meter drawable. -70 and -71 sit on either side of the
		// boundary between five and four bars.
		int[][] bands = {
				{-70, R.drawable.signal_strength_5s}, {-71, R.drawable.signal_strength_4s},
				{-80, R.drawable.signal_strength_3s}, {-85, R.drawable.signal_strength_2s},
				{-90, R.drawable.signal_strength_1s}};
		MainActivity started = launch();
		for (int[] band : bands) {
			connectTo("HomeNet", "192.168.1.23", band[0], 0);
			// A fresh launch checks the meter set during creation. The click on the activity
			// launched earlier checks that start reads the connection again.
			assertMeter(launch(), band[1]);
			started.start.performClick();
			assertMeter(started, band[1]);
		}
	}
}
