package com.obredex.control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.androidquery.AQuery;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;

/**
 * Model choice activity is displayed only during the first time a user runs this
 * application and lets them decide between an animated boy or girl model to display along with
 * the weather forecast.
 * 
 */
public class ModelChoiceActivity extends Activity {
    /** log tag. */
    private static final String TAG = "ModelChoiceActivity";

    /** The current AQuery to use. */
    private AQuery aq;

    /**
     * The current weather model. Default is 1(guy) unless otherwise
     * chosen by user.
     */
    private int modelChoice = C.GUY;
    
    /**
     * Occurs when Done button is pressed via listener. Saves the current user choice to shared preferences and launches the Tutorial Activity.
     */
    View.OnClickListener doneBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // set current modelChoice in shared prefs for future usage.
            Log.d(TAG, "Current weather model is: " + (C.GUY == modelChoice ? "GUY" : "GAL"));
            // The value 1 means guy and 2 means gal; the file name "WeatherModel" and key
            // "CurrentModel" must match wherever this choice is read back.
            SharedPreferences preferences = getSharedPreferences("WeatherModel", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("CurrentModel", modelChoice);
            // commit() writes synchronously, so the value is stored before the tutorial starts and
            // this activity finishes.
            editor.commit();

            startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
            // Finishing removes this screen from the back stack so Back from the tutorial does not
            // return to it.
            finish();
        }
    };

    /**
     * Triggered when one of the two radio buttons is checked by user
     * 
     */
    View.OnClickListener radioBtnsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The same listener serves both radio buttons; the view id decides which choice is
            // stored and which image is shown.
            final boolean checked = ((RadioButton) v).isChecked();

            // Check which radio button was clicked
            switch (v.getId()) {
                // If the user presses Done without choosing, modelChoice stays at its default of
                // 1.
                case R.id.btn_guy:
                    if (checked) {
                        modelChoice = C.GUY;
                        aq.id(R.id.img_model).image(R.drawable.ic_guy);
                    }
                    break;

                case R.id.btn_gal:
                    if (checked) {
                        modelChoice = C.GAL;
                        aq.id(R.id.img_model).image(R.drawable.ic_gal);
                    }
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(0, 0);

        setContentView(R.layout.ac_model_choice);
        aq = new AQuery(this);
        
        aq.id(R.id.btn_done).clicked(doneBtnListener);
        aq.id(R.id.btn_guy).clicked(radioBtnsListener);
        aq.id(R.id.btn_gal).clicked(radioBtnsListener);
        
        final Typeface americanWriter = Typeface.createFromAsset(getAssets(), "fonts/AmericanTypewriter.TTF");
        aq.id(R.id.txt_page_title).typeface(americanWriter);
        
        aq.id(R.id.btn_guy).typeface(americanWriter);
        aq.id(R.id.btn_gal).typeface(americanWriter);
        aq.id(R.id.btn_done).typeface(americanWriter);
    }
}
