package com.obredex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.model.CollectionsModel;
import com.obredex.model.WeatherModel;
import com.obredex.stub.ApiServer;
import com.obredex.wtfweather.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingDialogTest extends AppTest {

	private Activity host;

	@Before
	public void host() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private LoadingDialog show(int scenario) {
		LoadingDialog dialog = new LoadingDialog(host, scenario, R.string.ls_connecting_to_stylist);
		dialog.show();
		return dialog;
	}

	@Test
	public void currentLocationScenarioDoesNotCloseWithoutAForecast() {
		AppRun.device(48.9, 2.4);
		LoadingDialog dialog = show(1);
		dialog.dismiss();
		assertTrue(dialog.isShowing());
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		assertNotNull(WeatherModel.single().getForecast());
		assertEquals("Paris", WeatherModel.single().getCity());
	}

	@Test
	public void aServerErrorShowsRetryAndRetryRunsTheScenarioAgain() {
		WeatherModel.single().addLocationToCache("{\"name\":\"Atlantis\",\"l\":\"/q/zmw:00000.0.00000\"}");
		LoadingDialog dialog = show(3);
		assertTrue(idleUntil(() -> shown(window(dialog).findViewById(R.id.layout_error))));
		assertEquals("Something went wrong", text(window(dialog), R.id.txt_loading_status));
		assertEquals("Retry", text(window(dialog), R.id.btn_retry));

		WeatherModel.single().addLocationToCache(ApiServer.locationJson("Tokyo"));
		window(dialog).findViewById(R.id.btn_retry).performClick();
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		assertEquals(82.0, WeatherModel.single().getForecast().get(2).forecast.temp_f, 0);
	}

	@Test
	public void collectionAndForecastScenarioReloadsTheForecastOnceThenCloses() {
		located("Paris");
		int[] reloads = {0};
		WeatherModel.single().addDataChangeListener(new WeatherModel.OnWeatherDataChangeListener() {
			public void onCurrentLocationChanged() {
			}

			public void onForecastChanged() {
				reloads[0]++;
			}
		});
		LoadingDialog dialog = show(5);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		AppRun.idleUntil(() -> false, 500);
		assertEquals(1, reloads[0]);
		assertTrue(CollectionsModel.single().isCollectionReady());
	}
}
