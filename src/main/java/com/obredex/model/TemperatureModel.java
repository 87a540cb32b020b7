/*
 * Stores the Fahrenheit or Celsius choice as an int in its own preferences file and caches the
 * matching enum in a static field. Reads parse the stored int on first use; setNewTemeratureMode
 * updates the cache and prefs together.
 */
package com.obredex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.obredex.wtfweather.WtfWeatherApp;

public class TemperatureModel {
    public static final String PREFS_TEMP = "temperature";
    public static final String PREFS_TEMP_MODEL = "TempsModel";
    private static TemperatureModel instance;
    private SharedPreferences prefs;

    private static TemperatureMode currentTempMode;

    private TemperatureModel(Context context) {
        prefs = context.getSharedPreferences(PREFS_TEMP_MODEL, Context.MODE_PRIVATE);
    }

    public static final TemperatureModel single() {
        if (instance == null)
            instance = new TemperatureModel(WtfWeatherApp.getContext());
        return instance;
    }

    public TemperatureMode getCurrentTemperatureMode() {
        // With nothing stored, 0 is read, which maps to FAHRENHEIT.
        if(currentTempMode == null)
            currentTempMode = TemperatureMode.getTemperature(prefs.getInt(PREFS_TEMP,0));
        return currentTempMode;
    }

    public void setNewTemeratureMode(TemperatureMode temperatureMode) {
        this.currentTempMode = temperatureMode;
        prefs.edit().putInt(PREFS_TEMP, currentTempMode.getValue()).commit();
    }

    /**
     * The int values are what gets stored, so changing them changes how choices already saved are
     * read.
     */
    public static enum TemperatureMode {
        FAHRENHEIT(0),
        CELCIUS(1);

        private int value;

        TemperatureMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any value other than 0 maps to CELCIUS. For example, a stored 5 reads as CELCIUS.
         */
        public static TemperatureMode getTemperature(int value) {
            System.out.println("getTemperature= " + value);
            switch (value) {
                case 0:
                    return FAHRENHEIT;
                default:
                    return CELCIUS;
            }
        }
    }
}
