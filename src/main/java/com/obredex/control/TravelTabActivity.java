/*
 * Runs a travel tab as a ViewPager with four fixed pages: search, three-day forecast, tips and
 * carry-on rules. Only the search page is offered until the shared WeatherModel holds a travel
 * forecast. Search callbacks ask WtfApiClient for suggestions and keep the returned JSONArray.
 * Picking a row stores the location in WeatherModel and opens a LoadingDialog. When that dialog
 * starts dismissing, refresh() refills the pages from the model and returns to page 0. Selecting
 * or resuming on page 1 with a forecast older than 30 minutes opens the dialog again.
 */
package com.obredex.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obredex.api.WtfApiClient;
import com.obredex.model.WeatherModel;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.view.CarryOnRules;
import com.obredex.view.LoadingDialog;
import com.obredex.view.ThreeDayForecast;
import com.obredex.view.TravelMustHaves;
import com.obredex.view.TravelSearch;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelTabActivity extends BaseStyleActivity implements TravelSearch.TravelSearchCallback {
	private final static String TAG = TravelTabActivity.class.getSimpleName();

	private WtfApiClient client;
	/**
	 * The latest suggestion array, which onItemClicked reads to map a clicked row position back to
	 * its location object.
	 */
	private JSONArray suggestions;

	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private SectionsPagerAdapter sectionsPagerAdapter;
	private LoadingDialog loadingDlg;

	private TravelSearch travelSearch;
	private ImageView imgBg;

	/**
	 * When the loading dialog starts dismissing, refresh() pulls whatever travel forecast the
	 * model holds by then, and the pager moves back to the search page.
	 */
	LoadingDialog.OnDismissStartListener dismissListener = new LoadingDialog.OnDismissStartListener() {
		@Override
		public void onDismissStart() {
			refresh();
			viewPager.setCurrentItem(0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_travel_tab);

		client = new WtfApiClient(this);

		viewPager = (ViewPager) findViewById(R.id.pager_weather);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		imgBg = (ImageView) findViewById(R.id.img_bg);

		// Create the adapter that holds a view for each of the
		// primary sections of the activity.
		sectionsPagerAdapter = new SectionsPagerAdapter(getApplicationContext());

		// Set up the ViewPager with the sections adapter.
		viewPager.setAdapter(sectionsPagerAdapter);

		indicator.setViewPager(viewPager);

		// The first refresh also attaches pageChangeListener. Without a stored forecast the pager
		// shows just the search page.
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only page 1, the three-day forecast, is checked for staleness. The limit is 1000*60*30 =
		// 1,800,000 ms, so a forecast 31 minutes old opens the dialog and one 29 minutes old does
		// not.
		if (viewPager.getCurrentItem() == 1) {
			// if last travel forecast response older than 30 minutes
			long ts = WeatherModel.single().getTravelForecastTimestamp();
			if (System.currentTimeMillis() - ts > 1000 * 60 * 30) {
				showLoadingDialog();
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels and clears any open dialog, so a later show starts from a new instance.
		hideLoadingDialog();
	}

	private void showLoadingDialog() {
		// A new dialog is built on every call and the field points to it, so hideLoadingDialog
		// cancels only the latest one.
		loadingDlg = new LoadingDialog(this, C.TRAVEL_FORECAST_SCENARIO, R.string.ls_travel_title);
		loadingDlg.setOnDismissStartListener(dismissListener);
		loadingDlg.show();
	}

	public void hideLoadingDialog() {
		if (loadingDlg != null) {
			loadingDlg.cancel();
			loadingDlg = null;
		}
	}

	public void refresh() {

		// fillViews calls notifyDataSetChanged, which can change the page count between 1 and 4.
		// The saved position is reapplied afterwards.
		int currentPosition = viewPager.getCurrentItem();
		Log.d(TAG, "viewPager update");

		// create and configure forecast sections
		sectionsPagerAdapter.fillViews(WeatherModel.single().getTravelForecast());
		// return current page
		viewPager.setCurrentItem(currentPosition);

		// The listener goes through the indicator, which was bound to the pager in onCreate.
		indicator.setOnPageChangeListener(pageChangeListener);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed using the pager's window token. The search view then loses focus,
		// so it does not hold on to the input.
		imm.hideSoftInputFromWindow(viewPager.getApplicationWindowToken(), 0);
		travelSearch.clearFocus();
	}

	/**
	 * Page order is fixed: 0 search, 1 ThreeDayForecast, 2 TravelMustHaves, 3 CarryOnRules.
	 * fillViews casts by these indices and onBackgroundColorChanged walks all four.
	 */
	public class SectionsPagerAdapter extends PagerAdapter {
		private List<ServerForecastResponse> forecast;
		private ArrayList<LinearLayout> views = new ArrayList<LinearLayout>();

		public SectionsPagerAdapter(Context context) {
			// Sets the activity's travelSearch field and registers the activity as its callback,
			// so that field exists only once the adapter is built.
			travelSearch = new TravelSearch(context, null);
			travelSearch.registerCallback(TravelTabActivity.this);
			ThreeDayForecast threeDayForecast = new ThreeDayForecast(context);
			TravelMustHaves travelMustHaves = new TravelMustHaves(context);

			views.add(travelSearch);
			views.add(threeDayForecast);
			views.add(travelMustHaves);
			views.add(new CarryOnRules(context));
		}

		/**
		 * The page count is refreshed before filling. With a null forecast, pages 1 and 2 keep
		 * their old contents but lie beyond getCount.
		 */
		public void fillViews(List<ServerForecastResponse> travelForecast) {

			int model = WeatherModel.single().getWeatherModel();

			forecast = travelForecast;
			notifyDataSetChanged();


			if (forecast != null) {
				ThreeDayForecast threeDayForecast = (ThreeDayForecast) views.get(1);
				threeDayForecast.fillWeather(forecast);

				TravelMustHaves travelMustHaves = (TravelMustHaves) views.get(2);
				travelMustHaves.fillTips(forecast, model);
			}
		}

		@Override
		public int getCount() {
			// A null forecast gives 1 page, the search page; otherwise it gives 4.
			return forecast == null ? 1 : views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same prebuilt view is attached each time, and isViewFromObject matches it by
			// identity.
			View myView = views.get(position);
			((ViewPager) container).addView(myView);
			return myView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((LinearLayout) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// The PagerAdapter default reports POSITION_UNCHANGED, so notifyDataSetChanged keeps
			// the existing page views.
			return super.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * Leaving page 0 closes the keyboard. Landing on page 1 repeats the 30-minute staleness check
	 * from onResume.
	 */
	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// hide keyboard for other screens than 0
			if (position != 0)
				hideKeyboard();
			if (position == 1) {
				// if last travel forecast response older than 30 minutes
				long ts = WeatherModel.single().getTravelForecastTimestamp();
				if (System.currentTimeMillis() - ts > 1000 * 60 * 30) {
					showLoadingDialog();
				}
			}

		}
	};

	@Override
	public void onEditBegin() {
		Log.d(TAG, "onEditBegin");
		travelSearch.showListView();
	}

	@Override
	public void onEditCleared() {
		Log.d(TAG, "onEditCleared");
		travelSearch.hideListView();
		travelSearch.setAdapter(null);
	}

	@Override
	public void onEditNotMinLimit() {
		Log.d(TAG, "onEditNotMinLimit");
		travelSearch.setAdapter(null);
	}

	@Override
	public void onSearchBegin(String query) {
		Log.d(TAG, "onSearchBegin");
		// Results arrive asynchronously in suggestionsListener.
		client.getSuggestions(query, suggestionsListener);
	}

	private WtfApiClient.WtfApiClientListener suggestionsListener = new WtfApiClient.WtfApiClientListener() {

		@Override
		public void onSuccess(Object result) {
			Log.d(TAG, result.toString());
			// The result is cast to JSONArray, shown in the list and kept for onItemClicked.
			travelSearch.setAdapter((JSONArray) result);
			Log.d(TAG, "set results");
			suggestions = (JSONArray) result;
		}

		@Override
		public void onError(int status) {
		}
	};

	private void clearSearchResults() {
		travelSearch.clearInput();
		travelSearch.hideListView();
		travelSearch.setAdapter(null);
	}

	@Override
	public void onItemClicked(int position) {
		Log.d(TAG, "onItemClicked");
		if (suggestions != null) {
			try {
				// A position outside the stored array is ignored. Each entry must hold a
				// "location" object with "l" and "name"; a missing key throws JSONException, which
				// is logged and changes nothing.
				if (suggestions.length() > position) {
					JSONObject location = (JSONObject) ((JSONObject) suggestions.get(position)).get("location");
					String lcode = location.getString("l");
					String cityName = location.getString("name");
					Log.i(TAG, location.toString());
					WeatherModel.single().setTravelLocation(lcode, cityName);
					clearSearchResults();
					hideKeyboard();
					// The location is stored before the dialog opens, so the dismiss-time refresh
					// reads the forecast for the new place.
					showLoadingDialog();
				}
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
	}

	@Override
	public void onThemeChanged(int res) {
		if (imgBg != null) {
			imgBg.setImageResource(res);
		}
	}

	@Override
	public void onBackgroundColorChanged(int res) {
		if (sectionsPagerAdapter != null) {
			List<LinearLayout> views = sectionsPagerAdapter.views;

			// Every page gets the background, including pages hidden while there is no forecast.
			for (int i = 0, len = views.size(); i < len; i++) {
				views.get(i).setBackgroundResource(res);
			}
		}
	}

	@Override
	public void onTemperatureRepresentationChange() {
		refresh();
	}

	@Override
	public void onWeatherModelChange() {
		refresh();
	}

}
