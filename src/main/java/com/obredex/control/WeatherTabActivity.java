/*
 * Shows the current location's weather on four pager pages: now, tonight, tomorrow and the day
 * after. Each page is a CurrentWeather view filled through one shared AQuery instance. The
 * activity listens to WeatherModel from onCreate until onDestroy. Forecast and setting changes go
 * through refresh(), which rewrites the location label and every page from the model's forecast
 * list, or fills all pages with placeholder text when the list is null. Page backgrounds combine
 * the StyleModel colour with the model's night flag. Page 0 is repainted when that flag flips,
 * checked on resume and on location change while not paused.
 */
package com.obredex.control;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.obredex.model.StyleModel;
import com.obredex.model.TemperatureModel;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Forecast;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.view.CurrentWeather;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;
import com.rennevia.text.ResStringBuilder;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class WeatherTabActivity extends BaseStyleActivity implements WeatherModel.OnWeatherDataChangeListener {
	private static final String TAG = "WeatherTabActivity";

	private AQuery aq;
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private SectionsPagerAdapter sectionsPagerAdapter;
	private ImageView imgBg;

	/**
	 * The night flag as last seen by refreshNightBackgroundIfNecessary. It starts false, so the
	 * first check made at night repaints page 0.
	 */
	private boolean isNight = false;
	/**
	 * Set in onPause and cleared in onResume. It lets onCurrentLocationChanged skip background
	 * work while the activity is hidden.
	 */
	private boolean isPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_weather_tab);

		aq = new AQuery(this);

		FontManager fm = FontManager.single();

		aq.id(R.id.txt_location_name).typeface(fm.AMERICAN_TYPEWRITER);

		viewPager = (ViewPager) findViewById(R.id.pager_weather);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		imgBg = (ImageView) findViewById(R.id.img_bg);

		// Paired with the removal in onDestroy.
		WeatherModel.single().addDataChangeListener(this);

		// Create the adapter that holds a view for each of the
		// primary sections of the activity.
		sectionsPagerAdapter = new SectionsPagerAdapter(getApplicationContext());

		// Set up the ViewPager with the sections adapter.
		viewPager.setAdapter(sectionsPagerAdapter);

		indicator.setViewPager(viewPager);

		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;

		// force it to page 0
		viewPager.setCurrentItem(0);
		refreshNightBackgroundIfNecessary();
	}

	@Override
	public void onThemeChanged(int res) {
		if (imgBg != null) {
			imgBg.setImageResource(res);
		}
	}

	@Override
	protected void onDestroy() {
		WeatherModel.single().removeDataChangeListener(this);
		super.onDestroy();
	}

	private void refreshNightBackgroundIfNecessary() {
		boolean wasNight = isNight;
		isNight = WeatherModel.single().isNight();
		// Page 0 is repainted only when the flag changes: to bg_night at night, otherwise to the
		// StyleModel colour.
		if (wasNight != isNight) {
			int bgColorResId = StyleModel.single().getBgColorResId();
			sectionsPagerAdapter.views.get(0).setBackgroundResource(WeatherModel.single().isNight() ? R.drawable.bg_night
					: bgColorResId);
		}
	}

	@Override
	public void onBackgroundColorChanged(int res) {
		if (sectionsPagerAdapter != null) {
			List<LinearLayout> views = sectionsPagerAdapter.views;

			for (int i = 0, len = views.size(); i < len; i++) {
				// A zero resource makes every page transparent. Otherwise page 0 follows the night
				// flag, page 1 (tonight) always uses bg_night, and pages 2 and 3 take res.
				if (res == 0) {
					views.get(i).setBackgroundColor(Color.TRANSPARENT);
				} else if (i == 0) {
					views.get(i).setBackgroundResource(WeatherModel.single().isNight() ? R.drawable.bg_night : res);
				} else if (i == 1) {
					views.get(i).setBackgroundResource(R.drawable.bg_night);
				} else {
					views.get(i).setBackgroundResource(res);
				}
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

	public void refresh() {
		setLocationText();

		// The position is saved and restored around fillViews, which calls notifyDataSetChanged.
		int currentPosition = viewPager.getCurrentItem();

		sectionsPagerAdapter.fillViews(WeatherModel.single().getForecast());
		// return current page
		viewPager.setCurrentItem(currentPosition);
	}

	public void setLocationText() {
		String cityName = WeatherModel.single().getCity();
		String countryCode = WeatherModel.single().getCountryCode();
		// The label changes only when both city and country code are known. Only the city is
		// displayed.
		if (cityName != null && countryCode != null) {
			// The fill methods leave aq recycled onto the last page view, so it is pointed back at
			// the content root before looking up the label.
			aq.recycle(getWindow().getDecorView().findViewById(android.R.id.content));
			aq.id(R.id.txt_location_name).text(cityName);
		}
	}

	/**
	 * Placeholder content shown on every page when the model has no forecast.
	 */
	private View fillEmptyLayout(View view) {
		aq.recycle(view);
		aq.id(R.id.txt_cur_temp).text(R.string.wta_empty_title);
		aq.id(R.id.txt_feelslike_temp).text(R.string.wta_empty_instructions);
		aq.id(R.id.txt_weather_chars).text(R.string.wta_weather_chars);
		aq.id(R.id.txt_forecast).text(R.string.wta_empty_forecast);
		aq.id(R.id.img_weather_icon).image(R.drawable.img_tstorms);
		return view;
	}

	/**
	 * Celsius mode uses the *_c temperatures and kph wind; any other mode uses *_f and mph. For
	 * example, temp_c 21.6 gives Math.round 22, written between the wta_now and wta_degree
	 * strings.
	 */
	private View fillCurrentDayLayout(View view, Forecast forecast) {
		aq.recycle(view);
		final ResStringBuilder ct = new ResStringBuilder(this);
		final ResStringBuilder ft = new ResStringBuilder(this);

		Log.d(TAG, "cur temp = " + forecast.temp_f);

		if (TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			ct.appendRes(R.string.wta_now).append(Math.round(forecast.temp_c)).appendRes(R.string.wta_degree);
			ft.appendRes(R.string.wta_feels_like).append(Math.round(forecast.feelslike_c)).appendRes(R.string.wta_degree);
		} else {
			ct.appendRes(R.string.wta_now).append(Math.round(forecast.temp_f)).appendRes(R.string.wta_degree);
			ft.appendRes(R.string.wta_feels_like).append(Math.round(forecast.feelslike_f)).appendRes(R.string.wta_degree);
		}

		aq.id(R.id.txt_cur_temp).text(ct.toString());
		aq.id(R.id.txt_feelslike_temp).text(ft.toString());

		final ResStringBuilder wb = new ResStringBuilder(this);
		wb.appendRes(R.string.wta_open_bracket);
		wb.appendRes(R.string.wta_wind);

		if (TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			wb.append(forecast.wind_kph).appendRes(R.string.wta_kph);
		} else {
			wb.append(forecast.wind_mph).appendRes(R.string.wta_mph);
		}
		wb.appendRes(R.string.wta_separator);
		wb.appendRes(R.string.wta_humidity).append(forecast.relative_humidity);
		wb.appendRes(R.string.wta_separator);
		wb.appendRes(R.string.wta_uv).append(forecast.uv);
		wb.appendRes(R.string.wta_close_bracket);

		aq.id(R.id.txt_weather_chars).text(wb.toString());
		aq.id(R.id.txt_forecast).text(forecast.fcttext);
		// The icon prefix follows the model's night flag, so "now" switches to night artwork after
		// dark.
		String iconName = (WeatherModel.single().isNight() ? "img_nt_" : "img_") + forecast.icon;
		Log.d(TAG, iconName);

		// The drawable is looked up by name in a fixed package. getIdentifier returns 0 when no
		// drawable has that name.
		int resId = this.getResources().getIdentifier(iconName, "drawable", "com.obredex.wtfweather");

		aq.id(R.id.img_weather_icon).image(resId);

		return view;
	}

	/**
	 * The tonight page shows the low temperature and the average wind and humidity. Its icon
	 * always uses the night prefix.
	 */
	private View fillCurrentNightLayout(View view, Forecast forecast) {
		aq.recycle(view);
		aq.id(R.id.txt_cur_temp).text(R.string.wta_tonight);

		ResStringBuilder ft = new ResStringBuilder(this);

		// Lo:49°
		if (TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			ft.appendRes(R.string.wta_low).append(String.valueOf(Math.round(forecast.temp_c_lo))).appendRes(R.string.wta_degree);
		} else {
			ft.appendRes(R.string.wta_low).append(String.valueOf(Math.round(forecast.temp_f_lo))).appendRes(R.string.wta_degree);
		}

		aq.id(R.id.txt_feelslike_temp).text(ft.toString());

		// (Wind: 7 Mph, Humidity: 91%)
		ResStringBuilder wb = new ResStringBuilder(this);
		wb.appendRes(R.string.wta_open_bracket);
		wb.appendRes(R.string.wta_wind);

		if (TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			wb.append(forecast.avewind_kph).appendRes(R.string.wta_kph);
		} else {
			wb.append(forecast.avewind_mph).appendRes(R.string.wta_mph);
		}
		wb.appendRes(R.string.wta_separator);
		wb.appendRes(R.string.wta_humidity).append(forecast.avehumidity).appendRes(R.string.wta_percent);
		wb.appendRes(R.string.wta_close_bracket);

		aq.id(R.id.txt_weather_chars).text(wb.toString());
		aq.id(R.id.txt_forecast).text(forecast.fcttext);
		String iconName = "img_nt_" + forecast.icon;
		int resId = this.getResources().getIdentifier(iconName, "drawable", "com.obredex.wtfweather");

		aq.id(R.id.img_weather_icon).image(resId);
		return view;
	}

	/**
	 * Serves both the tomorrow page and the day-after page, using the forecast's own title as the
	 * heading with the high and low below it.
	 */
	private View fillCurrentTomorrowLayout(View view, Forecast forecast) {
		aq.recycle(view);
		aq.id(R.id.txt_cur_temp).text(forecast.title);

		ResStringBuilder ft = new ResStringBuilder(this);

		// Hi:66° Lo:49°
		if (TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			ft.appendRes(R.string.wta_hi).append(Math.round(forecast.temp_c_hi)).appendRes(R.string.wta_degree);
			ft.appendRes(R.string.wta_separator);
			ft.appendRes(R.string.wta_low).append(String.valueOf(Math.round(forecast.temp_c_lo))).appendRes(R.string.wta_degree);
		} else {
			ft.appendRes(R.string.wta_hi).append(Math.round(forecast.temp_f_hi)).appendRes(R.string.wta_degree);
			ft.appendRes(R.string.wta_separator);
			ft.appendRes(R.string.wta_low).append(String.valueOf(Math.round(forecast.temp_f_lo))).appendRes(R.string.wta_degree);
		}

		aq.id(R.id.txt_feelslike_temp).text(ft.toString());

		// (Wind: 7 Mph, Humidity: 91%)
		ResStringBuilder wb = new ResStringBuilder(this);
		wb.appendRes(R.string.wta_open_bracket);
		wb.appendRes(R.string.wta_wind);

		if (TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			wb.append(forecast.avewind_kph).appendRes(R.string.wta_kph);
		} else {
			wb.append(forecast.avewind_mph).appendRes(R.string.wta_mph);
		}
		wb.appendRes(R.string.wta_separator);
		wb.appendRes(R.string.wta_humidity).append(forecast.avehumidity).appendRes(R.string.wta_percent);
		wb.appendRes(R.string.wta_close_bracket);

		aq.id(R.id.txt_weather_chars).text(wb.toString());
		aq.id(R.id.txt_forecast).text(forecast.fcttext);
		String iconName = "img_" + forecast.icon;
		int resId = this.getResources().getIdentifier(iconName, "drawable", "com.obredex.wtfweather");

		aq.id(R.id.img_weather_icon).image(resId);
		return view;
	}

	/**
	 * Page order is fixed and matches the switch in fillViews and the index checks in the
	 * background methods.
	 */
	public class SectionsPagerAdapter extends PagerAdapter {
		private ArrayList<LinearLayout> views = new ArrayList<LinearLayout>();

		public SectionsPagerAdapter(Context context) {
			CurrentWeather curDay = new CurrentWeather(context);
			CurrentWeather curNight = new CurrentWeather(context);
			CurrentWeather curTomorrow = new CurrentWeather(context);
			CurrentWeather curAfterTomorrow = new CurrentWeather(context);

			views.add(curDay);
			views.add(curNight);
			views.add(curTomorrow);
			views.add(curAfterTomorrow);
		}

		/**
		 * For a non-null list, each page index reads the entry at its Forecast constant. The list
		 * must reach the largest of NOW, TONIGHT, TOMORROW and DAY_AFTER, or get throws.
		 */
		public void fillViews(List<ServerForecastResponse> forecast) {
			for (int i = 0; i < views.size(); i++) {
				LinearLayout view = views.get(i);
				if (forecast == null) {
					fillEmptyLayout(view);
				} else {

					switch (i) {
					case 0:
						fillCurrentDayLayout(view, forecast.get(Forecast.NOW).forecast);
						break;
					case 1:
						fillCurrentNightLayout(view, forecast.get(Forecast.TONIGHT).forecast);
						break;
					case 2:
						fillCurrentTomorrowLayout(view, forecast.get(Forecast.TOMORROW).forecast);
						break;
					case 3:
						fillCurrentTomorrowLayout(view, forecast.get(Forecast.DAY_AFTER).forecast);
						break;
					}
				}
			}
			// Called after all pages are filled. With the default getItemPosition the same views
			// stay attached.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Always 4 pages, with or without data. An empty forecast shows placeholders rather
			// than fewer pages.
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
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

	@Override
	public void onForecastChanged() {
		refresh();
	}

	@Override
	public void onCurrentLocationChanged() {
		// While paused the check is skipped. onResume runs it on return, so no change is lost.
		if (!isPaused)
			refreshNightBackgroundIfNecessary();
	}
}
