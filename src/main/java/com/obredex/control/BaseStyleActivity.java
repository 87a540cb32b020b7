/*
 * On each resume, reads temperature mode, theme, background colour and weather model from their
 * singleton models. It compares each with the value cached in its public field and calls the
 * matching abstract hook only for settings that differ. Theme and colour start at NOT_SET and
 * temperature mode at null, so the first resume fires those hooks when the models return other
 * values.
 */
package com.obredex.control;

import android.os.Bundle;

import com.appirater.AppiraterBase;
import com.obredex.model.GenderModel;
import com.obredex.model.StyleModel;
import com.obredex.model.TemperatureModel;

public abstract class BaseStyleActivity extends AppiraterBase {
    public static final int NOT_SET = -1;
    public int theme  = NOT_SET;
    public int bgColor  = NOT_SET;
    public TemperatureModel.TemperatureMode tempMode;
    public int weatherModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public abstract void onThemeChanged(int newStyle);

    public abstract void onBackgroundColorChanged(int colorId);

    public abstract void onTemperatureRepresentationChange();

    public abstract void onWeatherModelChange();

    /**
     * Each cache field is updated before its hook runs, and theme is checked before background
     * colour.
     */
    public  final void checkIfStyleChanged() {
        int oldTheme = theme;
        theme = StyleModel.single().getThemeResId();
        if (theme != oldTheme) {
            onThemeChanged(theme);
        }

        int oldBgColor = bgColor;
        bgColor = StyleModel.single().getBgColorResId();
        if (bgColor != oldBgColor) {
            onBackgroundColorChanged(bgColor);
        }
    }

    public void checkIfTemperatureModeChanged() {
        TemperatureModel.TemperatureMode oldMode = tempMode;
        tempMode = TemperatureModel.single().getCurrentTemperatureMode();

        // On the first call oldMode is null, and equals returns false for null, so the hook fires.
        if (! tempMode.equals(oldMode)) {
            onTemperatureRepresentationChange();
        }
    }

    public void checkIfWeatherModelChanged() {
        // weatherModel starts at 0, so the first call fires the hook only if the current model is
        // not 0.
        int oldWeatherModel = weatherModel;
        weatherModel = GenderModel.single().getCurrentWeatherModel();

        if (! (weatherModel == (oldWeatherModel))) {
            onWeatherModelChange();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIfTemperatureModeChanged();
        checkIfStyleChanged();
        checkIfWeatherModelChanged();
    }
}
