package com.obredex.control;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.obredex.api.WtfApiClient;
import com.obredex.view.TravelSearch;
import com.obredex.wtfweather.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used by TravelSearch to present the user with data from API. Once fetched, the
 * dats is displayed and the user should be able to select from the available choices.
 * 
 */
public class SearchLocationActvity extends Activity implements TravelSearch.TravelSearchCallback {

    /**
     * The interface On location chosen triggered once the location has been set. this allows us to
     * change adapters, etc., once the location text has been set by the user.
     */
    public interface OnLocationChosen {

        /**
         * On location chosen.
         * 
         * @param location
         *            the location
         */
        public void onLocationChosen(JSONObject location);

    }

    /** The current Api availability client to be used. */
    private WtfApiClient client;

    /** The travel search view. */
    private TravelSearch travelSearch;

    /** The aq. */
    private AQuery aq;

    /** The Json array as fetched from API. */
    private JSONArray suggestions;

    /** Callback on location - triggers setting event. see: OnLocationChosen. */
    private static OnLocationChosen callback;

    /**
     * Suggestions listener is what receieves the callback from the API and is triggered in
     * {@link #onSearchBegin(String)} event. Once it has data, it calls the controller's fucntion
     * {@link TravelSearch#setAdapter(JSONArray)} and then sets an object variable to hold this data
     * which is used in {@link #onItemClicked(int)} event to fetch the data based on the users
     * choice.
     */
    private WtfApiClient.WtfApiClientListener suggestionsListener = new WtfApiClient.WtfApiClientListener() {

        @Override
        public void onSuccess(Object result) {
            travelSearch.setAdapter((JSONArray) result);
            // Results are kept so onItemClicked can map a clicked position back to its JSON entry.
            suggestions = (JSONArray) result;
        }

        @Override
        public void onError(int status) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_search_location);
        client = new WtfApiClient(this);
        aq = new AQuery(this);

        travelSearch = (TravelSearch) aq.id(R.id.v_search).getView();
        travelSearch.registerCallback(this);
        travelSearch.hideBackground();
        travelSearch.setSearchHint();
        travelSearch.showListView();

    }

    @Override
    public void onEditBegin() {
        // nothing to do.
    }

    @Override
    public void onEditCleared() {
        // Clearing the adapter empties the list, while suggestions keeps the previous results.
        travelSearch.setAdapter(null);
    }

    @Override
    public void onEditNotMinLimit() {
        travelSearch.setAdapter(null);
    }

    @Override
    public void onSearchBegin(String query) {
        // Without a network a toast is shown and no request is sent.
        if (client.isNetworkAvailable())
            client.getSuggestions(query, suggestionsListener);
        else
            Toast.makeText(this, R.string.app_no_internet, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClicked(int position) {
        if (suggestions != null) {
            try {
                // A position past the stored results, such as from stale data, is ignored and the
                // activity stays open.
                if (suggestions.length() > position) {
                    // Each result entry is expected to hold a "location" object; other shapes
                    // raise JSONException, which is only logged.
                    final JSONObject location = (JSONObject) ((JSONObject) suggestions.get(position))
                            .get("location");
                    if (callback != null) {
                        callback.onLocationChosen(location);

                    }
                    // The activity closes after a valid selection even when no callback is
                    // registered.
                    finish();
                }
            } catch (final JSONException e) {
                Log.e("SearchLocationActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * register callback.
     * 
     * @param c
     *            {@link OnLocationChosen}
     */
    public static void registerCallback(OnLocationChosen c) {
        SearchLocationActvity.callback = c;
    }

    /**
     * free instance of callback.
     */
    public static void unregisterCallback() {
        callback = null;
    }

}
