package com.obredex.wtfweather;

import android.content.Context;

import com.rennevia.app.ApplicationEx;

/**
 * The application; keeps its context for the models and managers that live for the whole process.
 */
public class WtfWeatherApp extends ApplicationEx {

    /**
     * Holds the application context, not an activity, so keeping it statically holds no screen.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getContext returns null.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
