package com.obredex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obredex.stub.ApiServer;
import com.obredex.wtfweather.AppFolderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the host does around the app in the start and in tests: the API replacement, the device's
 * location, a fresh process, waiting for the network, following started activities, screenshots.
 */
public final class AppRun {

	/**
	 * The app's data folder as Robolectric's file system sees it.
	 */
	public static final File APP_DIR = new File("/data/data/com.obredex.wtfweather/");

	private AppRun() {
	}

	/** A fresh process: the API server up, the app's singletons and, if asked, its folder gone. */
	public static ApiServer fresh(boolean firstStart) throws Exception {
		ApiServer server = ApiServer.shared();
		// Every static non-final field of these classes is reset, so each singleton is rebuilt as
		// in a new process. int fields become 0 and all others null. A static long or boolean
		// field here would make set(null) throw.
		for (String name : new String[] {"model.CollectionsModel", "model.GenderModel", "model.StyleModel",
				"model.TemperatureModel", "model.WeatherModel", "wtfweather.AppFolderManager",
				"wtfweather.AppDataManager", "wtfweather.FontManager", "wtfweather.VersionUpdater"}) {
			for (Field f : Class.forName("com.obredex." + name).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == int.class ? (Object) 0 : null);
				}
			}
		}
		if (firstStart) {
			// Removes the folder only for a first start. Otherwise the files written by earlier
			// runs stay.
			AppFolderManager.deleteRecursively(APP_DIR);
		}
		return server;
	}

	/** The device: the network location provider on (GPS off) with a fix at lat, lon. */
	public static ShadowLocationManager device(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		// GPS is off, so the network provider is the only one enabled.
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(lat, lon));
		return shadow;
	}

	public static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Runs the main looper, 100 ms of its clock a step, while threads and the network work, until
	 * the condition holds or the real time runs out.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		// The deadline is wall-clock time, while each step advances the looper's own clock.
		long end = System.currentTimeMillis() + millis;
		do {
			// Advancing the looper's clock 100 ms runs posts and timers due in that span.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The condition is checked at least once, even with millis 0. That is how a single
			// step is taken.
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// A real pause of 20 ms, so background threads and the network get time to
				// progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The next activity the given one started, created and resumed; null if none. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Intents without a component, which name no class to build, are not followed.
		if (next == null || next.getComponent() == null) {
			return null;
		}
		return start(next);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup runs the activity through create, start and resume.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws a window's views into target/screens/NAME.png. */
	public static File screenshot(View root, String name) throws IOException {
		// A view never laid out gets a 480×800 layout so that the bitmap has a size.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The texts of the shown text views under root, in order. */
	public static void texts(View root, List<String> into) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (root.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			into.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts(((ViewGroup) root).getChildAt(i), into);
			}
		}
	}
}
