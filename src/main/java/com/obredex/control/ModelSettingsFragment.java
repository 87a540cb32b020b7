/*
 * Shows a single-choice list of model options and stores the checked one as the weather model when
 * the fragment pauses. The view is built in onCreateView, which adds a header, fills an adapter
 * from a string array and checks the row whose position GenderModel reports. The adapter's rows
 * reuse the fragment's shared AQuery, so AQuery calls made after a row is drawn target that row.
 * onPause reads back the checked position and passes it to GenderModel.
 */
package com.obredex.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obredex.model.GenderModel;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.Arrays;

/**
 * The Class ModelSettingsFragment.
 */
public class ModelSettingsFragment extends Fragment {
    
    /** The aq. */
    private AQuery aq;

    /** The elements. */
    private String[] elements;

    /** The list. */
    private ListView list;

    /** The list adapter. */
    private ArrayAdapter<String> listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.ac_settings, null);
        aq = new AQuery(v);
        aq.id(R.id.title).getTextView().setText(R.string.msa_title);
        list = aq.id(R.id.list).getListView();
        // The header is added before the adapter is set and is not selectable, so it sits at list
        // position 0 and the elements start at position 1.
        list.addHeaderView(generateHeaderView(), null, false);
        elements = getResources().getStringArray(R.array.msa_model_elements);
        setupAdapter();
        aq.id(list).adapter(listAdapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Both setItemChecked here and getCheckedItemPosition in onPause use ListView positions,
        // which count the header, so the value round-trips in the same numbering.
        final int moelIndex = GenderModel.single().getCurrentWeatherModel();
        list.setItemChecked(moelIndex, true);
        return v;
    }

    /**
     * Setup adapter.
     */
    public void setupAdapter() {
        listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.li_settings_element_checkbox, Arrays.asList(elements)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = aq.inflate(convertView, R.layout.li_settings_element_checkbox, parent);
                }
                // Rebinds the shared AQuery to this row, so the two calls below find text1 inside
                // it. Position here is the adapter position, with the header excluded, so it
                // indexes elements directly.
                aq.recycle(convertView);
                aq.id(android.R.id.text1).typeface(FontManager.single().AMERICAN_TYPEWRITER);
                aq.id(android.R.id.text1).text(elements[position]);
                return convertView;
            }
        };
    }

    /**
     * Generate header view.
     * 
     * @return the view
     */
    private View generateHeaderView() {
        final TextView v = (TextView) getActivity().getLayoutInflater().inflate(R.layout.v_settings_header, null);

        v.setText(R.string.msa_small_title);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With no row checked, ListView returns INVALID_POSITION (-1), and that value is passed on
        // unchanged.
        final int moelIndex = list.getCheckedItemPosition();
        GenderModel.single().setNewWeatherModel(moelIndex);
    }
}
