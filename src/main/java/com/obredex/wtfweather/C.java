/*
 * Shared constants: preference file and key names, scenario codes, model and day/night ids, and
 * purchase settings.
 */
package com.obredex.wtfweather;

public class C {

    //TO DO: here to set the TEST BUYING if needed
    public static boolean TEST_BUYING = false;

    public static final boolean IS_DEBUG = true;
    public static final String PREFS_KEY_FIRST_LAUNCH = "FirstLaunch";
    public static final String PREFS_KEY_CURRENT_MODEL = "CurrentModel";
    public static final String PREFS_KEY_LAST_LOC = "LastLocation";
    /**
     * SharedPreferences file name; PREFS_KEY_CURRENT_MODEL is read from this file.
     */
    public static final String PREFS_WEATHER_MODEL = "WeatherModel";
    public static final int CURRENT_FORECAST_SCENARIO = 1;
    public static final int TRAVEL_FORECAST_SCENARIO = 2;
    public static final int NEW_CURRENT_FORECAST_SCENARIO = 3;
    public static final int NEW_CURRENT_COLLECTION_SCENARIO = 4;
    public static final int NEW_CURRENT_COLLECTION_AND_FORECAST_SCENARIO = 5;
    public static final int DOWNLOAD_UNZIP_ALL_PURCHASED_COLLECTIONS = 6;

    /**
     * GUY and GAL are the values stored under PREFS_KEY_CURRENT_MODEL and are used as model ids
     * when dressed images are written; any other stored value selects no model.
     */
    public static final int GUY = 1;
    public static final int GAL = 2;
    public static final int DAY = 1;
    public static final int NIGHT = 2;

    public static String IAB_BASE64_KEY = "YOUR_IAB_BASE64_PUBLIC_KEY";

}
