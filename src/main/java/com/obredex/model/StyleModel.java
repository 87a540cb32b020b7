/*
 * Stores theme and background-colour choices as indexes in a private preferences file. The getters
 * turn each index into a drawable resource id through fixed arrays, giving 0 when the index runs
 * past the end of the array.
 */
package com.obredex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.obredex.wtfweather.R;
import com.obredex.wtfweather.WtfWeatherApp;

public class StyleModel {
    public static final String PREFS_THEME = "themeResId";
    public static final String PREFS_BG_COLOR = "bgColorResId";

    private static StyleModel instance;
    private SharedPreferences prefs;
    /**
     * The position in this array is the stored theme index, so reordering it changes which
     * background users who already chose a theme will see.
     */
    private static final int[] THEME = {R.drawable.bg_urban, R.drawable.bg_countryside,
                                        R.drawable.bg_beach, R.drawable.bg_asia,
                                        R.drawable.bg_arabian, R.drawable.bg_lighthouse};
    /**
     * The last entry is 0, so index 3 gives the same result as an out-of-range index.
     */
    private static final int[] BG_COLOR = {R.drawable.bg_aqua, R.drawable.bg_blue, R.drawable.bg_gold, 0};

    private StyleModel(Context context) {
        prefs = context.getSharedPreferences("StyleModel", Context.MODE_PRIVATE);
    }

    public static final StyleModel single() {
        if (instance == null)
            instance = new StyleModel(WtfWeatherApp.getContext());
        return instance;
    }

    public int getThemeIndex() {
       return prefs.getInt(PREFS_THEME, 0);
    }

    /**
     * Only the upper bound is checked. Example: index 6 on THEME, which has six entries, gives 0.
     */
    private int getArrayValueSafe(int[] arr, int index) {
        return index < arr.length ? arr[index] : 0;
    }

    public int getThemeResId() {
        int index = getThemeIndex();
        return getArrayValueSafe(THEME, index);
    }

    public void setThemeIndex(int themeIndex) {
        prefs.edit().putInt(PREFS_THEME, themeIndex).commit();
    }

    public int getBgColorIndex() {
       return prefs.getInt(PREFS_BG_COLOR, 0);
    }

    public int getBgColorResId() {
        int index = getBgColorIndex();
        return getArrayValueSafe(BG_COLOR, index);
    }

    public void setBgColorIndex(int bgColorIndex) {
        prefs.edit().putInt(PREFS_BG_COLOR, bgColorIndex).commit();
    }
}
