/*
 * Drives the settings tab under Robolectric: each test builds SettingsTabActivity, clicks rows of
 * the list in the fragment that fills the settings content container, then checks which fragment
 * replaced it or what a model singleton now holds. The helpers share the controller and activity
 * fields, so open must run before shown, list or click. choose chains open, two clicks and a
 * pause, and the saved value is read only after that pause. The screen test pops the back stack
 * after each row so the next click lands on the main list again.
 */
package com.obredex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.model.GenderModel;
import com.obredex.model.StyleModel;
import com.obredex.model.TemperatureModel;
import com.obredex.model.WeatherModel;
import com.obredex.stub.ApiServer;
import com.obredex.wtfweather.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The settings list and its screens: locations, unit, model, colour, theme. */
public class SettingsTest extends AppTest {

	/**
	 * Kept so a test can drive the lifecycle (pause, stop, resume) after open; each open replaces
	 * it.
	 */
	private ActivityController<SettingsTabActivity> controller;
	private SettingsTabActivity settings;

	private void open() {
		controller = Robolectric.buildActivity(SettingsTabActivity.class).setup();
		settings = controller.get();
		// Called with a condition that already holds and a zero limit, only for the idling it does
		// before the list is read.
		AppRun.idleUntil(() -> true, 0);
	}

	/**
	 * Idles first because a fragment replacement committed by a click is applied later; after a
	 * row click this returns that row's screen, otherwise the settings list.
	 */
	private Fragment shown() {
		AppRun.idleUntil(() -> true, 0);
		return settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_content);
	}

	private ListView list() {
		// Looks up R.id.list in whatever fragment is shown, so after a row click it returns the
		// sub-screen's list rather than the main one.
		return (ListView) shown().getView().findViewById(R.id.list);
	}

	/**
	 * A fresh row view is built from the adapter and passed with its id, so the item-click
	 * listener fires as for a tap even if the row is not laid out as a child.
	 */
	private static void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/** Opens the settings row at position, chooses the item at choice, and leaves the screen. */
	private void choose(int row, int choice) {
		open();
		click(list(), row);
		click(list(), choice);
		// The tests read the models only after this pause, so a screen that writes its choice on
		// pause has done so by then.
		controller.pause();
	}

	@Test
	public void threeSectionsAndEachRowOpensItsScreen() {
		open();
		ListView list = list();
		// Nine rows: the six screens opened below plus rows 0, 2 and 7, which open no screen
		// checked here; rows 0 and 7 show their label in txtName, row 6 in list_item_text.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Weather", text(list.getAdapter().getView(0, null, list), R.id.txtName));
		assertEquals("Theme", text(list.getAdapter().getView(6, null, list), R.id.list_item_text));
		assertEquals("Fashion", text(list.getAdapter().getView(7, null, list), R.id.txtName));
		// Each pair is a row position and the fragment class that row must bring up.
		Object[][] rows = {{1, ChangeLocationsFragment.class}, {3, TempsSettingsFragment.class},
				{4, ModelSettingsFragment.class}, {5, BackgroundSettingsFragment.class},
				{6, ThemesSettingsFragment.class}, {8, CollectionsSettingsFragment.class}};
		for (Object[] row : rows) {
			click(list(), (Integer) row[0]);
			assertEquals(row[1], shown().getClass());
			// Popping returns to the main list; shown() idles before the next lookup, so the next
			// iteration clicks a settings row, not the sub-screen's.
			settings.getSupportFragmentManager().popBackStack();
		}
	}

	@Test
	public void locationsChooseSwipeToDeleteAndAddThroughSearch() {
		located("Paris");
		WeatherModel.single().addLocationToCache(ApiServer.locationJson("Tokyo"));
		open();
		click(list(), 1);
		ListView list = list();
		// Children follow cache order: Paris was located first, Tokyo added second.
		assertEquals("Paris", text(list.getChildAt(0), R.id.txt_loc_name));
		assertEquals("Tokyo", text(list.getChildAt(1), R.id.txt_loc_name));
		click(list, 0);
		controller.pause();
		// Choosing row 0 makes Paris current, index 0; the index is read after the pause.
		assertEquals(0, WeatherModel.single().getCurLocationIndex());
		controller.resume();

		// Vertical midpoint of the first row keeps the whole swipe inside it; a row at top 0 with
		// height 96 gives y = 48.
		int y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down at x 10, move to 150, up at 300 within 60 ms form one left-to-right drag along the
		// row, which must bring up that row's delete button.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, y, 0));
		AppRun.idleUntil(() -> true, 0);
		View delete = list.getChildAt(0).findViewById(R.id.btn_del);
		assertTrue(shown(delete));
		delete.performClick();
		// Deleting row 0 leaves only Tokyo in the cache.
		assertEquals(1, WeatherModel.single().getLocationsFromCache().size());
		assertEquals("Tokyo", WeatherModel.single().getLocationsFromCache().get(0).name);

		shown().getView().findViewById(R.id.btn_add_location).performClick();
		Activity search = AppRun.follow(settings);
		((EditText) search.findViewById(R.id.edit_search)).setText("Lond");
		ListView suggestions = (ListView) search.findViewById(R.id.list_search);
		// Waits for exactly one real suggestion; getCount alone is not enough, as the suggestions
		// adapter pads its rows.
		assertTrue(idleUntil(() -> suggestions.getAdapter().getCount() > 0
				&& ((com.obredex.control.adapters.SuggestionsAdapter) suggestions.getAdapter()).getSuggestionsCount() == 1));
		// A null view is passed; only position 0 matters to the pick.
		suggestions.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
		assertEquals(2, WeatherModel.single().getLocationsFromCache().size());
		// The locations list has a footer that the adapter count includes, so it is subtracted to
		// count only location rows: Tokyo and London.
		assertEquals(2, list().getAdapter().getCount() - list().getFooterViewsCount());
	}

	@Test
	public void temperatureUnitIsSaved() {
		// Row 3 is the unit screen; its position 2 saves Celsius.
		choose(3, 2);
		assertEquals(TemperatureModel.TemperatureMode.CELCIUS, TemperatureModel.single().getCurrentTemperatureMode());
	}

	@Test
	public void modelScreenIsTitledModelAndSavesTheGal() {
		open();
		click(list(), 4);
		assertEquals("Model", text(shown().getView(), R.id.title));
		// Position 2 saves model value 2, the value the start-up test stores through the Gal
		// button.
		click(list(), 2);
		controller.pause();
		assertEquals(2, GenderModel.single().getCurrentWeatherModel());
	}

	@Test
	public void backgroundColourIsSaved() {
		// Row 5 is the colour screen; position 3 saves the gold background.
		choose(5, 3);
		assertEquals(R.drawable.bg_gold, StyleModel.single().getBgColorResId());
	}

	@Test
	public void themeIsSavedAndShownAgainWhenTheScreenComesBack() {
		choose(6, 3);
		assertEquals(R.drawable.bg_beach, StyleModel.single().getThemeResId());
		// Stopping and restarting the same activity checks that the theme list marks the saved
		// choice again when it comes back.
		controller.stop().start().resume();
		ListView list = list();
		assertEquals("Beach", text(list.getAdapter().getView(3, null, list), android.R.id.text1));
		// Position 3 is Beach, the choice made above.
		assertEquals(3, list.getCheckedItemPosition());
	}
}
