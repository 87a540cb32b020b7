/*
 * Inflates the current-weather layout into itself, applies the typewriter typeface to three text
 * fields, and makes the forecast label bold. No weather data is filled here; the view only sets up
 * styling at construction.
 */
package com.obredex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

public class CurrentWeather extends LinearLayout {

	private AQuery aq;
	private FontManager fm;
	private View root;
	
	public CurrentWeather(Context context) {
		super(context);
		aq = new AQuery(context);
		fm = FontManager.single();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.v_current_weather, this);
		// aq was built from the context rather than this view, so recycle rebinds it to the
		// inflated root and the id lookups below search these children.
		aq.recycle(root);
		aq.id(R.id.txt_cur_temp).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_feelslike_temp).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_weather_chars).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_forecast).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
	}
}
