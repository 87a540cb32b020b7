/*
 * Shows a drawable picked by name at runtime: setWeatherImage joins the prefix and icon name, so
 * "ic_" and "sun" give "ic_sun", and looks that name up among the app's drawables.
 */
package com.obredex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WeatherImageView extends ImageView {

	public WeatherImageView(Context context) {
		super(context);
	}

	public WeatherImageView(Context context,AttributeSet attrs) {
		super(context, attrs);

	}
	
	public void setWeatherImage(String prefix, String iconName){
		String packageName = getPackageName(getContext());
		int resID = getResources().getIdentifier(prefix + iconName , "drawable", packageName);
		setImageResource(resID);
	}
	
	private static String getPackageName(Context ctx) {
		return ctx.getApplicationContext().getPackageName();
	}

}
