package com.obredex.control;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.obredex.model.CollectionsModel;
import com.obredex.model.WeatherModel;
import com.obredex.view.LoadingDialog;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Main Activity shown of the application. Displays the three most important
 * screens of the application along with the settings screen and organizes their
 * correct display in conjunction with the controller of the MVC design pattern.
 * 
 */
public class MainActivity extends TabActivity implements CollectionsModel.OnCollectionChangeListener,
        WeatherModel.OnWeatherDataChangeListener, TabHost.OnTabChangeListener {
    /**
     * The Constant TAB_WEATHER.
     */
    private static final String TAB_WEATHER = "weather";

    /**
     * The Constant TAB_TRAVEL.
     */
    private static final String TAB_TRAVEL = "travel";

    /**
     * The Constant TAB_FASHION.
     */
    private static final String TAB_FASHION = "fashion";

    /**
     * The Constant TAB_SETTINGS.
     */
    private static final String TAB_SETTINGS = "settings";

    /**
     * log tag.
     */
    private static final String TAG = "MainActivity";

    /**
     * States if fashion collection has changed.
     */
    private boolean fashionChanged;

    /**
     * States if location setting has changed.
     */
    private boolean locationChanged;


    /**
     * TabHost used in this activity.
     */
    private TabHost tabHost;


    /** loading dialog. */
    private LoadingDialog loadingDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        setContentView(R.layout.ac_main);

        final List<TextView> labels = new ArrayList<TextView>();
        // Listeners are registered before any tab is created so no collection or location change
        // is missed; onDestroy removes both so the singletons do not keep this activity alive.
        CollectionsModel.single().addDataChangeListener(this);
        WeatherModel.single().addDataChangeListener(this);

        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);

        // Each tab's index is its position in this call order: weather 0, travel 1, fashion 2,
        // settings 3. checkTab compares raw indexes, so reordering these calls changes which tab
        // triggers which reload.
        addTab(TAB_WEATHER, 0, R.drawable.bg_btn_weather, WeatherTabActivity.class, labels);
        addTab(TAB_TRAVEL, 0, R.drawable.bg_btn_travel, TravelTabActivity.class, labels);
        addTab(TAB_FASHION, 0, R.drawable.bg_btn_fashion, FashionTabActivity.class, labels);
        addTab(TAB_SETTINGS, 0, R.drawable.bg_btn_settings, SettingsTabActivity.class, labels);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final long ts = WeatherModel.single().getForecastTimestamp();
        // forecast older than 30 minutes
        if (System.currentTimeMillis() - ts > 1000 * 60 * 30) {
            showLoadingDialog(C.CURRENT_FORECAST_SCENARIO);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is cancelled and dropped on pause so it is not left attached to a window that
        // is going away.
        hideLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        CollectionsModel.single().removeDataChangeListener(this);
        WeatherModel.single().removeDataChangeListener(this);
        super.onDestroy();
    }

    /**
     * Checks the current tab set to display to the user.
     */
    private void checkTab() {
        // Settings (3) and travel (1) never trigger a reload; pending flags stay set until the
        // user lands on weather or fashion.
        final int currentTab = tabHost.getCurrentTab();
        if (currentTab == 3 || currentTab == 1)
            return;
        // When both changed on the fashion tab, one combined scenario replaces two separate
        // dialogs, and both flags are cleared together.
        if (fashionChanged && locationChanged && currentTab == 2) {
            showLoadingDialog(C.NEW_CURRENT_COLLECTION_AND_FORECAST_SCENARIO);
            fashionChanged = false;
            locationChanged = false;
        } else {
            if (fashionChanged && currentTab == 2) {
                showLoadingDialog(C.NEW_CURRENT_COLLECTION_SCENARIO);
                fashionChanged = false;
            } else if (locationChanged && currentTab == 2) {
                showLoadingDialog(C.NEW_CURRENT_FORECAST_SCENARIO);
                locationChanged = false;
            } else if (locationChanged) {
                showLoadingDialog(C.NEW_CURRENT_FORECAST_SCENARIO);
                locationChanged = false;
            }
        }
    }

    /**
     * Shows loading dialog.
     * 
     * @param scenario
     *            the scenario being used.
     */
    private void showLoadingDialog(int scenario) {
        // Each call creates a new dialog and overwrites the field, so only the latest dialog can
        // be cancelled by hideLoadingDialog.
        loadingDlg = new LoadingDialog(this, scenario, R.string.ls_connecting_to_stylist);
        loadingDlg.show();
    }

    /**
     * Hides loading dialog.
     */
    public void hideLoadingDialog() {
        if (loadingDlg != null) {
            loadingDlg.cancel();
            loadingDlg = null;
        }
    }

    /**
     * Add tab on menu bar to display contents of activities to user.
     * 
     * @param tag
     *            the tag identifying the tab being used.
     * @param titleId
     *            the title of this particular tab.
     * @param iconId
     *            the graphical icon for the tab
     * @param cls
     *            the representative class for the tab to display.
     * @param labels
     *            the labels displayed on the tab.
     */
    public void addTab(String tag, int titleId, int iconId, Class<?> cls, List<TextView> labels) {
        final TabHost.TabSpec ts = tabHost.newTabSpec(tag);
        // titleId and labels are passed through but createTabView uses only the icon; the
        // indicator is the image alone.
        final View indicator = createTabView(titleId, iconId, labels);
        ts.setIndicator(indicator);
        ts.setContent(new Intent(this, cls));
        tabHost.addTab(ts);
    }

    /**
     * Create tab view.
     * 
     * @param titleId
     *            the title id
     * @param iconId
     *            the icon id
     * @param labels
     *            the labels
     * @return the view
     */
    private View createTabView(int titleId, int iconId, List<TextView> labels) {
        ImageView imgView = new ImageView(this);
        imgView.setImageResource(iconId);

        // Weight 1.0 gives every tab indicator an equal share of the bar width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(0, 0, 0, 0);
        imgView.setLayoutParams(params);
        return imgView;
    }

    @Override
    public void onCurrentCollectionChanged() {
        // These handlers only set flags; the reload is deferred until the next tab change runs
        // checkTab.
        fashionChanged = true;
    }

    @Override
    public void onForecastChanged() {

    }

    @Override
    public void onCurrentLocationChanged() {
        locationChanged = true;
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.d(TAG, "Tab id = " + tabId);
        checkTab();
    }

    @Override
    public void onCollectionReadyForUse() {

    }

}
