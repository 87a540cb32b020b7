/*
 * Shows the background colour choices as a single-choice list under a non-selectable header,
 * checks the row for the stored colour index, and writes the checked row back to StyleModel when
 * paused. The header sits at list position 0, so a list position is the stored index plus one:
 * onCreateView adds one and onPause subtracts one.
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
import com.obredex.model.StyleModel;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.Arrays;

public class BackgroundSettingsFragment extends Fragment {
    private AQuery aq;
    private ListView list;
    private ArrayAdapter<String> listAdapter;
    private String[] elements;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ac_settings, null);
        aq = new AQuery(v);
        aq.id(R.id.title).getTextView().setText(R.string.bsa_title);
        list = aq.id(R.id.list).getListView();

        // The header is added before the adapter is set and is marked unselectable, so it shifts
        // every element row down by one.
        list.addHeaderView(generateHeaderView(), null, false);

        this.elements = getResources().getStringArray(R.array.bsa_general_elements);
        setupAdapter();

        this.aq.id(list).adapter(listAdapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // the header view occupies position 0
        int bgColorIndex = StyleModel.single().getBgColorIndex() + 1;
        list.setItemChecked(bgColorIndex, true);

        return v;
    }

    public void setupAdapter() {
        listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.li_settings_element_checkbox, Arrays.asList(elements)){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A view is inflated only when there is none to reuse; recycle points aq at the
                // row so the id lookups below act on it.
                if (convertView == null) {
                    convertView = aq.inflate(convertView, R.layout.li_settings_element_checkbox, parent);
                }
                aq.recycle(convertView);

                aq.id(android.R.id.text1).typeface(FontManager.single().AMERICAN_TYPEWRITER);

                // The ListView wraps the adapter to hold the header, so position here counts
                // element rows only.
                aq.id(android.R.id.text1).text(elements[position]);

                return convertView;
            }
        };
    }

    private View generateHeaderView() {
        TextView v = (TextView) getActivity().getLayoutInflater().inflate(R.layout.v_settings_header, null);
        v.setText(R.string.bsa_small_title);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Example: colour index 2 sits at list position 3, so 3 - 1 = 2 is stored again.
        int bgColorIndex = list.getCheckedItemPosition() - 1;
        StyleModel.single().setBgColorIndex(bgColorIndex);
    }
}
