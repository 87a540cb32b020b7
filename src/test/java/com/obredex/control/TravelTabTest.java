/*
 * Exercises TravelTabActivity: typing into its search box fills a SuggestionsAdapter, picking a
 * suggestion sets the travel city and shows a loading dialog, and once that closes the weather
 * pager grows from one page to four: forecast, must-haves and carry-on rules after the first.
 * Other tests pin the suggestion rules: no result for fewer than four letters, results padded to
 * eight rows, and a No results message when the answer is empty. The last test checks the
 * background image follows the StyleModel theme on resume.
 */
package com.obredex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.control.adapters.SuggestionsAdapter;
import com.obredex.model.GenderModel;
import com.obredex.model.StyleModel;
import com.obredex.model.WeatherModel;
import com.obredex.view.CarryOnRules;
import com.obredex.view.ThreeDayForecast;
import com.obredex.view.TravelMustHaves;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The travel tab and the search under it. */
public class TravelTabTest extends AppTest {

	private TravelTabActivity tab;

	/**
	 * The controller is returned so a test can drive pause and resume.
	 */
	private ActivityController<TravelTabActivity> open() {
		ActivityController<TravelTabActivity> controller = Robolectric.buildActivity(TravelTabActivity.class).setup();
		tab = controller.get();
		return controller;
	}

	/** The pager's page at index, of the given kind, brought into reach. */
	private static View page(ViewPager pager, int index, Class<? extends View> kind) {
		// ViewPager only attaches pages near the current one after a layout pass, so the item is
		// set first and the helper then waits for a child of the wanted class.
		pager.setCurrentItem(index);
		// One-element array because the lambda cannot assign a local variable.
		View[] page = new View[1];
		idleUntil(() -> {
			// Pages are matched by class, not child index, since the pager's child order need not
			// follow page order.
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (kind.isInstance(pager.getChildAt(i))) {
					page[0] = pager.getChildAt(i);
				}
			}
			return page[0] != null;
		});
		return page[0];
	}

	private SuggestionsAdapter type(String text) {
		((EditText) tab.findViewById(R.id.edit_search)).setText(text);
		// Tests keep the adapter from the first call and read it after later calls, so they rely
		// on the list keeping one adapter.
		return (SuggestionsAdapter) ((ListView) tab.findViewById(R.id.list_search)).getAdapter();
	}

	@Test
	public void searchPickAndTheDestinationsForecastTipsAndRules() {
		// The model is set before the tab is built; the tip texts checked below are the ones
		// expected for it.
		GenderModel.single().setNewWeatherModel(C.GAL);
		open();
		ViewPager pager = (ViewPager) tab.findViewById(R.id.pager_weather);
		// Before any pick the pager holds a single page.
		assertEquals(1, pager.getAdapter().getCount());

		SuggestionsAdapter suggestions = type("Lond");
		assertTrue(idleUntil(() -> suggestions.getSuggestionsCount() == 1));
		ListView list = (ListView) tab.findViewById(R.id.list_search);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("London", WeatherModel.single().getTravelCity());

		// Picking a suggestion opens a dialog; the pager is read only after it closes.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		assertEquals(4, pager.getAdapter().getCount());
		View forecast = page(pager, 1, ThreeDayForecast.class);
		assertEquals("London", text(forecast, R.id.txt_location_name));
		// Temperatures are in Fahrenheit, the default unit.
		assertEquals("Now: 52°", text(forecast, R.id.txt_today));
		assertEquals("Hi: 60°, Low: 48°", text(forecast, R.id.txt_hi_lo_tomorrow));
		assertEquals("Hi: 62°, Low: 50°", text(forecast, R.id.txt_hi_lo_day_after));

		View tips = page(pager, 2, TravelMustHaves.class);
		assertEquals("Wear a sweater", text(tips, R.id.txt_tip1));
		assertEquals("Pack jeans and flats", text(tips, R.id.txt_tip2));
		assertEquals("Bring your cardigan", text(tips, R.id.txt_tip3));
		View rules = page(pager, 3, CarryOnRules.class);
		assertEquals("Carry-on rules", text(rules, R.id.txt_page_title));
	}

	@Test
	public void noRequestBelowFourLettersAndEmptyResultsSayNoResults() {
		open();
		SuggestionsAdapter suggestions = type("Pari");
		assertTrue(idleUntil(() -> suggestions.getSuggestionsCount() == 1));
		// Three letters: after the wait the adapter holds no suggestions, so the shorter query
		// dropped the earlier Paris result.
		type("Par");
		// The condition never holds, so this idles for the full 2000 ms, long enough for any reply
		// to arrive.
		AppRun.idleUntil(() -> false, 2000);
		assertEquals(0, suggestions.getSuggestionsCount());

		type("Atlantis");
		// No suggestions yet eight rows: the padding stays and one row carries the message.
		assertTrue(idleUntil(() -> suggestions.getSuggestionsCount() == 0 && suggestions.getCount() == 8));
		ListView list = (ListView) tab.findViewById(R.id.list_search);
		// Row 2 shows the message while row 1's message view stays empty.
		assertEquals("No results", text(suggestions.getView(2, null, list), R.id.txt_no_results));
		assertEquals("", text(suggestions.getView(1, null, list), R.id.txt_no_results));
	}

	@Test
	public void suggestionsArePaddedToEightRows() {
		open();
		SuggestionsAdapter suggestions = type("Sydn");
		assertTrue(idleUntil(() -> suggestions.getSuggestionsCount() == 1));
		ListView list = (ListView) tab.findViewById(R.id.list_search);
		// One result is padded up to eight rows.
		assertEquals(8, suggestions.getCount());
		assertEquals("Sydney", text(suggestions.getView(0, null, list), R.id.txt_location_name));
		View padding = suggestions.getView(5, null, list);
		assertEquals("", text(padding, R.id.txt_location_name));
		// Padding rows have empty text but are still visible, so they keep their layout.
		assertTrue(shown(padding.findViewById(R.id.txt_location_name)));
	}

	@Test
	public void aThemeChosenInSettingsReachesTheTravelTab() {
		ActivityController<TravelTabActivity> controller = open();
		// Urban is the background before any theme is set.
		assertEquals(R.drawable.bg_urban,
				shadowOf(((ImageView) tab.findViewById(R.id.img_bg)).getDrawable()).getCreatedFromResId());
		StyleModel.single().setThemeIndex(5);
		// Resume picks up theme index 5, which maps to the lighthouse background.
		controller.pause().resume();
		assertEquals(R.drawable.bg_lighthouse,
				shadowOf(((ImageView) tab.findViewById(R.id.img_bg)).getDrawable()).getCreatedFromResId());
	}
}
