/*
 * Checks the main screen's four tabs and the weather tab's pages, reading texts and drawable
 * resource ids through Robolectric shadows. The main screen reloads a forecast on resume once its
 * stored timestamp is old enough, and switching to the weather or fashion tab reloads when the
 * location or collection changed; a reload is seen as a new LoadingDialog. The weather tab tests
 * trace the Paris forecast through both units, the no-forecast placeholder, and the background
 * rules for colour, night and theme.
 */
package com.obredex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TabHost;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.model.CollectionsModel;
import com.obredex.model.StyleModel;
import com.obredex.model.TemperatureModel;
import com.obredex.model.WeatherModel;
import com.obredex.view.LoadingDialog;
import com.obredex.wtfweather.AppDataManager;
import com.obredex.wtfweather.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The main screen and its weather tab. */
public class WeatherScreensTest extends AppTest {

	/**
	 * Tests index the returned list by position, so they depend on the order AppRun.texts collects
	 * texts in.
	 */
	private static List<String> pageTexts(Activity tab, int page) {
		List<String> texts = new ArrayList<String>();
		AppRun.texts(page(tab, page), texts);
		return texts;
	}

	/**
	 * Robolectric records which resource a drawable was created from, so backgrounds and icons are
	 * compared as resource ids.
	 */
	private static int drawableRes(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mainScreenHasFourTabsAndReloadsAStaleForecast() {
		AppRun.device(48.9, 2.4);
		located("Paris");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TabHost tabs = main.get().getTabHost();
		// Parallel arrays: each tab tag and the activity its content intent must start.
		String[] tags = {"weather", "travel", "fashion", "settings"};
		Class<?>[] activities = {WeatherTabActivity.class, TravelTabActivity.class, FashionTabActivity.class,
				SettingsTabActivity.class};
		for (int i = 0; i < tags.length; i++) {
			assertEquals(activities[i].getName(),
					shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
		}
		assertNull(ShadowDialog.getLatestDialog());

		SharedPreferences prefs = main.get().getSharedPreferences("WeatherModel", Context.MODE_PRIVATE);
		// Timestamps 29 and then 31 minutes back bracket the staleness limit: the first resume
		// must show no dialog, the second must reload.
		long before = System.currentTimeMillis() - 29 * 60 * 1000;
		// commit writes at once, so the resume right after already sees the timestamp.
		prefs.edit().putLong(WeatherModel.PREFS_KEY_CURRENT_FORECAST_TS, before).commit();
		main.pause().resume();
		assertNull(ShadowDialog.getLatestDialog());

		before = System.currentTimeMillis() - 31 * 60 * 1000;
		prefs.edit().putLong(WeatherModel.PREFS_KEY_CURRENT_FORECAST_TS, before).commit();
		main.pause().resume();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoadingDialog);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		// A forecast timestamp newer than the stored one proves the reload ran.
		assertTrue(WeatherModel.single().getForecastTimestamp() > before);
	}

	@Test
	public void aChangedLocationOrCollectionReloadsWhenTheWeatherOrFashionTabShows() throws Exception {
		// Unpacks the neutral collection so the fashion tab has files to load.
		AppDataManager.single().unzipAssetsAppData(AppDataManager.ASSET_NEUTRAL_COLLECTION);
		located("Paris");
		WeatherModel.single().addLocationToCache(com.obredex.stub.ApiServer.locationJson("Tokyo"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();

		// Moving the current location while another tab is in front is the change the weather tab
		// must notice.
		WeatherModel.single().setCurLocationIndex(0);
		tabs.setCurrentTab(1);
		// Switching to the travel tab triggers no reload.
		assertNull(ShadowDialog.getLatestDialog());

		tabs.setCurrentTab(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		assertEquals("Paris", WeatherModel.single().getCity());
		// Paris's first forecast entry is 68 °F.
		assertEquals(68.0, WeatherModel.single().getForecast().get(0).forecast.temp_f, 0);

		CollectionsModel.single().setCurrentCollection(0);
		tabs.setCurrentTab(1);
		// Still the same dialog object: the travel tab did not react to the collection change.
		assertTrue(dialog == ShadowDialog.getLatestDialog());
		tabs.setCurrentTab(2);
		Dialog collection = ShadowDialog.getLatestDialog();
		// The fashion tab shows a new dialog for the changed collection.
		assertTrue(collection != dialog);
		assertTrue(idleUntil(() -> !collection.isShowing()));
	}

	@Test
	public void weatherTabShowsTheCityAndFourPagesInEitherUnit() {
		located("Paris");
		ActivityController<WeatherTabActivity> controller = Robolectric.buildActivity(WeatherTabActivity.class).setup();
		WeatherTabActivity tab = controller.get();

		assertEquals("Paris", text(tab, R.id.txt_location_name));
		List<String> now = pageTexts(tab, 0);
		assertEquals("Now: 68°", now.get(0));
		assertEquals("Feels like 66°", now.get(1));
		assertTrue(now.get(2), now.get(2).contains("Wind: 8.0 mph"));
		assertEquals("Low: 50°", pageTexts(tab, 1).get(1));
		assertEquals("Hi: 77°, Low: 65°", pageTexts(tab, 2).get(1));
		assertEquals("Hi: 80°, Low: 68°", pageTexts(tab, 3).get(1));

		// The first page's icon depends on whether it is night at the location now; pages 1 and 3
		// have fixed icons.
		boolean night = WeatherModel.single().isNight();
		assertEquals(night ? R.drawable.img_nt_clear : R.drawable.img_clear,
				drawableRes((ImageView) page(tab, 0).findViewById(R.id.img_weather_icon)));
		assertEquals(R.drawable.img_nt_clear, drawableRes((ImageView) page(tab, 1).findViewById(R.id.img_weather_icon)));
		assertEquals(R.drawable.img_chancetstorms, drawableRes((ImageView) page(tab, 3).findViewById(R.id.img_weather_icon)));

		// Celsius values trace back to the Fahrenheit ones: (68 − 32) × 5/9 = 20, 8.0 mph × 1.609
		// ≈ 12.9 kph, 77 °F → 25, 65 °F → 18.3 → 18.
		TemperatureModel.single().setNewTemeratureMode(TemperatureModel.TemperatureMode.CELCIUS);
		// Resume applies the new unit to the pages.
		controller.pause().resume();
		List<String> celsius = pageTexts(tab, 0);
		assertEquals("Now: 20°", celsius.get(0));
		assertTrue(celsius.get(2), celsius.get(2).contains("Wind: 12.9 kph"));
		assertEquals("Hi: 25°, Low: 18°", pageTexts(tab, 2).get(1));
	}

	@Test
	public void weatherTabWithoutForecastShowsEmptyPages() {
		// Nothing is located, so the tab has no forecast and page 2 shows the placeholder text and
		// icon.
		WeatherTabActivity tab = Robolectric.buildActivity(WeatherTabActivity.class).setup().get();
		List<String> texts = pageTexts(tab, 2);
		assertEquals("No weather", texts.get(0));
		assertEquals(R.drawable.img_tstorms, drawableRes((ImageView) page(tab, 2).findViewById(R.id.img_weather_icon)));
	}

	@Test
	public void weatherTabBackgroundsFollowColourNightAndTheme() {
		located("Paris");
		// Colour index 2 is gold and theme index 2 is beach.
		StyleModel.single().setBgColorIndex(2);
		StyleModel.single().setThemeIndex(2);
		WeatherTabActivity tab = Robolectric.buildActivity(WeatherTabActivity.class).setup().get();

		assertEquals(R.drawable.bg_beach, drawableRes((ImageView) tab.findViewById(R.id.img_bg)));
		// Page 1 uses the night background, page 2 the chosen colour, and page 0 one or the other
		// depending on the current local time.
		assertEquals(R.drawable.bg_night, shadowOf(page(tab, 1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_gold, shadowOf(page(tab, 2).getBackground()).getCreatedFromResId());
		assertEquals(WeatherModel.single().isNight() ? R.drawable.bg_night : R.drawable.bg_gold,
				shadowOf(page(tab, 0).getBackground()).getCreatedFromResId());

		StyleModel.single().setBgColorIndex(3);
		// Colour index 3 is out of range and maps to no resource, so after the explicit style
		// check page 2's background is a transparent colour.
		tab.checkIfStyleChanged();
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) page(tab, 2).getBackground()).getColor());
	}
}
