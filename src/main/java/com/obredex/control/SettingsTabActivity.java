package com.obredex.control;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obredex.wtfweather.R;

/**
 * The settings tab: hosts the settings list, whose rows replace it with their own screens.
 */
public class SettingsTabActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_settings_tab);
        // Only on a first creation: after re-creation the fragment manager restores whatever it
        // held, a row's screen included, and adding here again would put a second list on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_fragment_content, new SettingsTabFragment()).commit();
        }
    }
}
