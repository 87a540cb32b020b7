package com.obredex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obredex.billing.IabHelper;
import com.obredex.model.WeatherModel;
import com.obredex.stub.ApiServer;
import com.obredex.wtfweather.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the app's tests: each starts as a fresh process on a first start, with the API
 * replacement running and the store unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	protected static final long WAIT = 30_000;
	protected ApiServer server;

	@Before
	public void freshProcess() throws Exception {
		server = AppRun.fresh(true);
		// fresh() does not reset IabHelper, so both products are marked unpaid here and no paid
		// flag carries over between tests.
		IabHelper.setPaid("obredex.wtf.winter", false);
		IabHelper.setPaid("obredex.wtf.summer", false);
	}

	/** The city as the current location with its forecast, as start-up leaves them. */
	protected static void located(String city) {
		// The city goes into the location cache before its forecast is set.
		WeatherModel.single().addLocationToCache(ApiServer.locationJson(city));
		WeatherModel.single().setForecast(ApiServer.forecastJson(city));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	protected static boolean idleUntil(java.util.function.BooleanSupplier condition) {
		return AppRun.idleUntil(condition, WAIT);
	}

	/** The page at index of the activity's pager, brought into reach and laid out. */
	protected static View page(Activity activity, int index) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_weather);
		// Selecting the page makes the pager create it.
		pager.setCurrentItem(index);
		// One step: condition true with no time left runs the looper for 100 ms once.
		AppRun.idleUntil(() -> true, 0);
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 700);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages lie side by side, one pager width apart. Index 1 at width 480 has its left
			// edge at 480.
			if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("page " + index + " is not in the pager");
	}

	protected static View window(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	protected static Activity next(Activity from) {
		// Waits up to WAIT. If no activity was started, follow returns null.
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return AppRun.follow(from);
	}
}
