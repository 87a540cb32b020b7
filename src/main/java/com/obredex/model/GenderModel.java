/*
 * Stores the chosen weather model as an int in its own preferences file, with a static field
 * caching the value. Reads fill the cache from prefs, and setNewWeatherModel updates the cache and
 * prefs together.
 */
package com.obredex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.obredex.wtfweather.C;
import com.obredex.wtfweather.WtfWeatherApp;

public class GenderModel {
    public static final String PREFS_KEY_CURRENT_MODEL = "CurrentModel";
    public static final String PREFS_WEATHER_MODEL = "WeatherModel";
    private static GenderModel instance;
    private SharedPreferences prefs;

    private static int currentWeatherModel;

    private GenderModel(Context context) {
        prefs = context.getSharedPreferences(PREFS_WEATHER_MODEL, Context.MODE_PRIVATE);
    }

    public static final GenderModel single() {
        if (instance == null)
            instance = new GenderModel(WtfWeatherApp.getContext());
        return instance;
    }

    public int getCurrentWeatherModel() {
        // Because 0 marks not loaded, a stored value of 0 is reread on every call. With nothing
        // stored the default is C.GUY.
        if(currentWeatherModel == 0) {
            currentWeatherModel = prefs.getInt(PREFS_KEY_CURRENT_MODEL, C.GUY);
        }
        return currentWeatherModel;
    }

    /**
     * Writes the static cache first, so later reads skip prefs unless the value is 0.
     */
    public void setNewWeatherModel(int weatherModel) {
        this.currentWeatherModel = weatherModel;
        prefs.edit().putInt(PREFS_KEY_CURRENT_MODEL, currentWeatherModel).commit();
    }
}
