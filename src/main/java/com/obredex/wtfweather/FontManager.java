/*
 * Loads three typefaces from the app's assets fonts folder and shares them through a single lazily
 * created instance built from the application context. The first call to single creates the
 * instance and loads the fonts, and later calls return that same instance.
 */
package com.obredex.wtfweather;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontManager {

    private static FontManager instance;

    public final Typeface AMERICAN_TYPEWRITER;
    public final Typeface TYPO_NORMAL;
    public final Typeface TYPO_MEDIUM;

    private FontManager(Context ctx) {
        AssetManager assets = ctx.getAssets();
        AMERICAN_TYPEWRITER = Typeface.createFromAsset(assets, "fonts/AmericanTypewriter.TTF");
        TYPO_NORMAL = Typeface.createFromAsset(assets, "fonts/Typo3Normal.TTF");
        TYPO_MEDIUM = Typeface.createFromAsset(assets, "fonts/Typo3Medium.TTF");

    }

    public static FontManager single() {
        if (instance == null) {
            instance = new FontManager(WtfWeatherApp.getContext());
        }
        return instance;
    }
}
