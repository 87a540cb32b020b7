/*
 * Fills a three-tip travel screen. The constructor inflates the layout and sets the typewriter
 * typeface on the title and text views. fillTips then writes the travel city from WeatherModel and
 * one tip per forecast day, and the weatherModel integer picks between two sets of tip fields on
 * each Forecast.
 */
package com.obredex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Forecast;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.List;

public class TravelMustHaves extends LinearLayout {

	private static final String TAG = TravelMustHaves.class.getSimpleName();
	private AQuery aq = new AQuery(this);
	private FontManager fm = FontManager.single();

	public TravelMustHaves(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.v_must_haves, this);

		// Only the title is set bold; the other four views take the regular face.
		aq.id(R.id.txt_page_title).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.txt_location_name).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_tip1).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_tip2).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_tip3).typeface(fm.AMERICAN_TYPEWRITER);
	}

	public void setLocationText(){
		final String cityName = WeatherModel.single().getTravelCity();
		// A null travel city leaves whatever the location view already shows.
		if(cityName != null){
			aq.id(R.id.txt_location_name).text(cityName);
		}
	}

	/**
	 * The list is indexed by the Forecast day constants, so it must hold an element at each of
	 * TONIGHT, TOMORROW and DAY_AFTER or get throws. Tip 1 comes from tonight, tip 2 from tomorrow
	 * and tip 3 from the day after.
	 */
	public void fillTips(final List<ServerForecastResponse> forecast,final int weatherModel) {
		//reading weather model to fill right forecast tips
		setLocationText();
		fillNowTips(forecast.get(Forecast.TONIGHT).forecast, weatherModel);
		fillTomorrowTips(forecast.get(Forecast.TOMORROW).forecast, weatherModel);
		fillDayAfterTips(forecast.get(Forecast.DAY_AFTER).forecast, weatherModel);
	}

	public void fillNowTips(final Forecast forecast,final int weatherModel) {
		// A weatherModel of C.GAL selects the "_f" tip fields; every other value, including unknown
		// ones, falls back to the "_m" fields.
		if (weatherModel == C.GAL) {
			aq.id(R.id.txt_tip1).text(forecast.tip1_f);
		} else {
			aq.id(R.id.txt_tip1).text(forecast.tip1_m);

		}

	}

	public void fillTomorrowTips(final Forecast forecast,final int weatherModel) {
		if (weatherModel == C.GAL) {
			aq.id(R.id.txt_tip2).text(forecast.tip2_f);
		} else {
			aq.id(R.id.txt_tip2).text(forecast.tip2_m);

		}

	}

	public void fillDayAfterTips(final Forecast forecast,final int weatherModel) {
		if (weatherModel == C.GAL) {
			aq.id(R.id.txt_tip3).text(forecast.tip3_f);
		} else {
			aq.id(R.id.txt_tip3).text(forecast.tip3_m);

		}

	}
}
