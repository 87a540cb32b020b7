/*
 * Lets the user pick, add and delete saved weather locations. The list is built from
 * WeatherModel's cached locations through LocationsAdapter, with the model's current index
 * checked; tapping a row moves the check, and onPause stores the adapter's checked index as the
 * current location. The add button opens SearchLocationActvity, which reports a chosen location
 * through the callback registered in onCreateView; the location is cached if new and the list
 * rebuilt. A right swipe over a row puts the adapter into delete mode for it, and the adapter's
 * delete callback removes it from the model and rebuilds the list.
 */
package com.obredex.control;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obredex.control.adapters.LocationsAdapter;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Location;
import com.obredex.wtfweather.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLocationsFragment extends Fragment implements SearchLocationActvity.OnLocationChosen, AdapterView.OnItemClickListener {
    private static final String TAG = ChangeLocationsFragment.class.getSimpleName();

    private AQuery aq;
    private List<String> elements;
    private ListView list;
    private LocationsAdapter adapter;
    private int curIndex;
    private List<Location> locations = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ac_settings_change_locations, null);
        aq = new AQuery(v);

        aq.id(R.id.title).getTextView().setText(R.string.sts_weather_settings_location);
        list = aq.id(R.id.list).getListView();
        list.setOnTouchListener(gestureListener);

        // curIndex must be set before setAdapter, which checks that row.
        curIndex = WeatherModel.single().getCurLocationIndex();
        elements = new ArrayList<String>();
        setAdapter();

        // Registration goes through a static method on the search activity, so its result reaches
        // this fragment even though that activity is started with a plain startActivity.
        SearchLocationActvity.registerCallback(this);
        aq.id(R.id.btn_add_location).clicked(btnAddClickListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the footer check from setAdapter so a list that was empty and later gains rows
        // still gets the instructions footer; the footer count check keeps it from being added
        // twice.
        if (adapter.getCount() != 0 && list.getFooterViewsCount() == 0) {
            list.addFooterView(generateFooterView(), null, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        int index = adapter.getCheckIndex();
        WeatherModel.single().setCurLocationIndex(index);
    }

    private View generateFooterView() {
        TextView v = (TextView) getActivity().getLayoutInflater().inflate(R.layout.v_settings_footer, null);
        v.setText(R.string.sts_location_instructions);
        return v;
    }

    private void setAdapter() {
        elements.clear();
        // Each rebuild creates a new adapter from the current cache, and the footer is added
        // before the adapter is attached, since ListView before Android 4.4 rejects footers added
        // after setAdapter.
        locations = WeatherModel.single().getLocationsFromCache();

        adapter = new LocationsAdapter(getActivity(), locations, curIndex, deleteListener);
        if (adapter.getCount() != 0 && list.getFooterViewsCount() == 0) {
            list.addFooterView(generateFooterView(), null, false);
        }
        this.aq.id(list).adapter(adapter);
        list.setOnItemClickListener(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(curIndex, true);
    }

    @Override
    public void onLocationChosen(JSONObject location) {
        try {
            String lcode = location.getString("l");
            Log.i(TAG, location.toString());

            // Matching on the location's "l" code keeps a chosen location from being cached twice;
            // a missing "l" key throws JSONException, which is logged and otherwise ignored.
            if (!WeatherModel.single().isLocationAlreadyExists(lcode)) {
                WeatherModel.single().addLocationToCache(location.toString());
            }
            // Both adding and finding an existing location make it the model's current one.
            curIndex = WeatherModel.single().getCurLocationIndex();
            setAdapter();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    private View.OnTouchListener gestureListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // onDown must return true, or the detector drops the rest of the gesture and never
            // reports a fling.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // a left-to-right swipe over an item puts it into delete mode
            if (e2.getX() - e1.getX() > 160) {
                int delIndex = list.pointToPosition((int) e1.getX(), (int) e1.getY());
                if (delIndex != AdapterView.INVALID_POSITION && adapter.getCount() != 1) {
                    adapter.activateDeleteMode();
                    adapter.setDelIndex(delIndex);
                    return true;
                }
            }
            return false;
        }
    });

    private View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            startActivity(new Intent(getActivity(), SearchLocationActvity.class));
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both the adapter and the ListView are updated, since onPause reads the checked index
        // from the adapter, not from the list.
        adapter.setCheckedItem(position);
        list.setItemChecked(position, true);
    }

    private LocationsAdapter.LocationsChangeListener deleteListener = new LocationsAdapter.LocationsChangeListener() {
        @Override
        public void onLocationDelete(int delIndex) {
            WeatherModel.single().deleteLocation(delIndex);
            adapter.deactivateDeleteMode();
            // After a delete, selection moves to the last remaining row; the adapter holds the
            // model's own list, so its count is already the one after the delete.
            curIndex = adapter.getCount() - 1;
            setAdapter();
        }
    };
}
