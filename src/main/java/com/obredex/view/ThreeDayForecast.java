/*
 * Fills a three-day forecast panel with one block for now and two for the following days.
 * fillWeather takes the parsed forecast list and shows the travel city name if one is stored. It
 * chooses night or day icons for the current block from the device clock. Each block then gets its
 * icon and rounded temperature text in Celsius or Fahrenheit, following TemperatureModel. The
 * constructor inflates the layout and sets the fonts that these methods write into.
 */
package com.obredex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.obredex.model.TemperatureModel;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Forecast;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;
import com.rennevia.text.ResStringBuilder;

import java.util.Calendar;
import java.util.List;

public class ThreeDayForecast extends LinearLayout {
	private static final String TAG = ThreeDayForecast.class.getSimpleName();
	/**
	 * Built on this view, so aq.id lookups search the layout the constructor inflates into it.
	 */
	private AQuery aq = new AQuery(this);
	private FontManager fm = FontManager.single();
	
	public ThreeDayForecast(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.v_three_day_forecast, this);
		aq.id(R.id.txt_page_title).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.txt_today).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.txt_tomorrow).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.txt_day_after).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.txt_location_name).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_hi_lo_today).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_hi_lo_tomorrow).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_hi_lo_day_after).typeface(fm.AMERICAN_TYPEWRITER);
	}

	/**
	 * Uses the travel city, not the current location, and keeps the previous text when none is
	 * stored.
	 */
	public void setLocationText() {
		String cityName = WeatherModel.single().getTravelCity();
		if (cityName != null) {
			aq.id(R.id.txt_location_name).text(cityName);
		}
	}

	/**
	 * The list needs entries at Forecast.NOW, TOMORROW and DAY_AFTER; each entry fills its own
	 * block.
	 */
	public void fillWeather(List<ServerForecastResponse> forecast) {
		this.setLocationText();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hours 19–23 and 0–2 count as night; any other hour is day. For example, 20:00 gives
		// C.NIGHT and 10:00 gives C.DAY.
		int timeOfDay = hour > 18 || hour < 3 ? C.NIGHT : C.DAY;
		fillNowWeather(forecast.get(Forecast.NOW).forecast, timeOfDay);
		fillTomorrowWeather(forecast.get(Forecast.TOMORROW).forecast, Forecast.TOMORROW);
		fillTomorrowWeather(forecast.get(Forecast.DAY_AFTER).forecast, Forecast.DAY_AFTER);
	}

	private void fillNowWeather(Forecast forecast, int timeOfDay) {

		// Night hours use the "sm_nt_" prefix and day hours "sm_"; the prefix is passed with
		// forecast.icon to setWeatherImage.
		String prefix = "";
		if (timeOfDay == C.NIGHT) {
			prefix = "sm_nt_";
		} else {
			prefix = "sm_";
		}
		WeatherImageView img = (WeatherImageView) aq.id(R.id.ic_today)
				.getView();
		img.setWeatherImage(prefix, forecast.icon);
		ResStringBuilder ct = new ResStringBuilder(getContext());
		ResStringBuilder fl = new ResStringBuilder(getContext());

		// Celsius mode uses temp_c and feelslike_c, and any other mode uses the Fahrenheit fields.
		// Values are rounded to whole degrees, so 21.6 shows as 22.
		if (TemperatureModel
				.single()
				.getCurrentTemperatureMode()
				.equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			ct.appendRes(R.string.wta_now).append(Math.round(forecast.temp_c))
					.appendRes(R.string.wta_degree);
			fl.appendRes(R.string.wta_feels_like)
					.append(Math.round(forecast.feelslike_c))
					.appendRes(R.string.wta_degree);

		} else {
			ct.appendRes(R.string.wta_now).append(Math.round(forecast.temp_f))
					.appendRes(R.string.wta_degree);
			fl.appendRes(R.string.wta_feels_like)
					.append(Math.round(forecast.feelslike_f))
					.appendRes(R.string.wta_degree);
		}
		
		
		aq.id(R.id.txt_today).text(ct.toString());
		// The today hi/lo view shows the feels-like text rather than a high and low.
		aq.id(R.id.txt_hi_lo_today).text(fl.toString());
	}
	
	/**
	 * Builds high, separator and low text for one later day, always with the "sm_" day prefix, and
	 * writes it into the block chosen by forecastType.
	 */
	private void fillTomorrowWeather(Forecast forecast, int forecastType) {

		String prefix = "sm_";

		ResStringBuilder hl = new ResStringBuilder(getContext());

		if (TemperatureModel
				.single()
				.getCurrentTemperatureMode()
				.equals(TemperatureModel.TemperatureMode.CELCIUS)) {
			// For example, in Celsius with temp_c_hi 24.4 and temp_c_lo 12.5, the numbers appended
			// are 24 and 13.
			hl.appendRes(R.string.wta_hi)
					.append(Math.round(forecast.temp_c_hi))
					.appendRes(R.string.wta_degree);
			hl.appendRes(R.string.wta_separator);
			hl.appendRes(R.string.wta_low)
					.append(Math.round(forecast.temp_c_lo))
					.appendRes(R.string.wta_degree);
		} else {
			hl.appendRes(R.string.wta_hi)
					.append(Math.round(forecast.temp_f_hi))
					.appendRes(R.string.wta_degree);
			hl.appendRes(R.string.wta_separator);
			hl.appendRes(R.string.wta_low)
					.append(Math.round(forecast.temp_f_lo))
					.appendRes(R.string.wta_degree);
		}
		// A forecastType other than TOMORROW or DAY_AFTER builds the text but displays nothing.
		if (forecastType == Forecast.TOMORROW) {
			WeatherImageView img = (WeatherImageView) aq.id(R.id.ic_tomorrow)
					.getView();
			img.setWeatherImage(prefix, forecast.icon);
			aq.id(R.id.txt_tomorrow).text(forecast.title);
			aq.id(R.id.txt_hi_lo_tomorrow).text(hl.toString());
		} else if (forecastType == Forecast.DAY_AFTER) {
			WeatherImageView img = (WeatherImageView) aq.id(R.id.ic_day_after)
					.getView();
			img.setWeatherImage(prefix, forecast.icon);
			aq.id(R.id.txt_day_after).text(forecast.title);
			aq.id(R.id.txt_hi_lo_day_after).text(hl.toString());
		}
	}

}
