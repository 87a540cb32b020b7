/*
 * Runs SplashActivity's start-up path with a faked location device and network, then follows the
 * activity it starts. A test either sends a fix through the shadow location manager once the
 * splash has registered a listener, or leaves the splash to its last known location, or removes
 * both to reach the error layout. The city the weather model ends with shows which coordinates
 * were used. A first start leads to model choice, then tutorial, then main; a second start at a
 * cached place goes straight to main.
 */
package com.obredex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.MotionEvent;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.model.WeatherModel;
import com.obredex.wtfweather.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class StartUpTest extends AppTest {

	/**
	 * Set by each start so next(splash) follows the latest splash.
	 */
	private SplashActivity splash;

	private SplashActivity startSplash() {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return splash;
	}

	private void giveFix(ShadowLocationManager device, double lat, double lon) {
		// simulateLocation only reaches listeners registered at that moment, so the fix is sent
		// after the splash has asked for updates; sent earlier it would be lost.
		assertTrue(idleUntil(() -> !device.getLocationUpdateListeners().isEmpty()));
		device.simulateLocation(AppRun.fix(lat, lon));
	}

	@Test
	public void firstStartUnpacksLocatesLoadsAndOpensModelChoiceThenTutorialThenMain() {
		ShadowLocationManager device = AppRun.device(51.5, -0.1);
		startSplash();
		giveFix(device, 51.5, -0.1);
		Activity choice = next(splash);

		assertTrue(choice instanceof ModelChoiceActivity);
		// The bundled collection is unpacked into the app directory before the choice screen
		// opens.
		assertTrue(new File(AppRun.APP_DIR, "Basic Collection/Gal/umbrella.png").isFile());
		assertEquals("London", WeatherModel.single().getCity());
		assertEquals(5, WeatherModel.single().getForecast().size());

		// Gal then Done stores 2 as CurrentModel in the WeatherModel preferences.
		choice.findViewById(R.id.btn_gal).performClick();
		choice.findViewById(R.id.btn_done).performClick();
		assertEquals(2, choice.getSharedPreferences("WeatherModel", Context.MODE_PRIVATE).getInt("CurrentModel", 0));
		Activity tutorial = AppRun.follow(choice);
		assertTrue(tutorial instanceof TutorialActivity);
		// A single touch-down on the tutorial is enough to move on to the main screen.
		tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(AppRun.follow(tutorial) instanceof MainActivity);
	}

	@Test
	public void aKnownLocationIsReusedAndTheNextStartOpensTheMainScreen() {
		ShadowLocationManager device = AppRun.device(35.7, 139.7);
		startSplash();
		giveFix(device, 35.7, 139.7);
		assertTrue(next(splash) instanceof ModelChoiceActivity);

		// The second start in the same test keeps the first start's state, so the same coordinates
		// find the cached location.
		startSplash();
		giveFix(device, 35.7, 139.7);
		assertTrue(next(splash) instanceof MainActivity);
		// Still one cached location: the known one was reused, not added again.
		assertEquals(1, WeatherModel.single().getLocationsFromCache().size());
	}

	@Test
	public void withoutAFixTheLastKnownLocationIsUsed() {
		AppRun.device(-33.9, 151.2);
		startSplash();
		// No fix is simulated, so Sydney can only come from the coordinates handed to
		// AppRun.device.
		assertTrue(next(splash) instanceof ModelChoiceActivity);
		assertEquals("Sydney", WeatherModel.single().getCity());
	}

	@Test
	public void withNoLocationAtAllItOffersTheSettingsAndLooksAgainOnReturn() {
		ShadowLocationManager device = AppRun.device(0, 0);
		// Clearing the network provider's last known location leaves no location at all.
		device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		splash = controller.get();
		assertTrue(idleUntil(() -> shown(splash.findViewById(R.id.layout_error))));
		assertEquals("Settings", text(splash, R.id.btn_retry));

		// Pause and resume stand for coming back from the system settings; the splash must ask for
		// updates again, which giveFix waits for.
		controller.pause().resume();
		giveFix(device, -33.9, 151.2);
		assertTrue(next(splash) instanceof ModelChoiceActivity);
		assertEquals("Sydney", WeatherModel.single().getCity());
	}

	@Test
	public void withoutNetworkItSaysSoAndOffersRetryAndCancel() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowLocationManager device = AppRun.device(48.9, 2.4);
		startSplash();
		giveFix(device, 48.9, 2.4);

		assertTrue(idleUntil(() -> shown(splash.findViewById(R.id.layout_error))));
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals("Retry", text(splash, R.id.btn_retry));
		// The progress bar is hidden while the error layout shows.
		assertFalse(shown(splash.findViewById(R.id.progress_bar)));

		// A connected Wi-Fi network is restored before Retry, so the second attempt can load
		// Paris.
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		splash.findViewById(R.id.btn_retry).performClick();
		assertTrue(next(splash) instanceof ModelChoiceActivity);
		assertEquals("Paris", WeatherModel.single().getCity());
	}

	@Test
	public void withTheLocationProviderOffItOffersTheSettingsAndCancel() {
		ShadowLocationManager device = AppRun.device(0, 0);
		// With the network provider disabled the splash must report location services off instead
		// of waiting for a fix.
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		startSplash();

		assertTrue(idleUntil(() -> shown(splash.findViewById(R.id.layout_error))));
		assertEquals("Location services are off", text(splash, R.id.textDescription));
		assertEquals("Settings", text(splash, R.id.btn_retry));
		splash.findViewById(R.id.btn_retry).performClick();
		Intent settings = shadowOf(splash).getNextStartedActivity();
		// The Settings button opens the system location-source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		splash.findViewById(R.id.btn_cancel).performClick();
		// Cancel finishes the splash.
		assertTrue(splash.isFinishing());
	}
}
