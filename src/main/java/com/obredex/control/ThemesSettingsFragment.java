/*
 * Lets the user choose a theme from a single-choice list filled from a string array, under a
 * header row that can't be selected. The view is only inflated in onCreateView; onStart fills it
 * and checks the row for StyleModel's theme index each time the fragment starts. onPause writes
 * the checked row back, so each row position is the theme index plus one.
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

public class ThemesSettingsFragment extends Fragment {

	private AQuery aq;
	private ListView list;

	private String[] elements;
	private ArrayAdapter<String> listAdapter;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ac_settings, null);
		aq = new AQuery(v);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The adapter's getView moves aq onto list rows, so it has to be pointed back at the
		// fragment's root before the title and list are looked up.
		aq.recycle(getView());
		aq.id(R.id.title).getTextView().setText(R.string.tsa_title);
		list = aq.id(R.id.list).getListView();

		// The header is added once, though onStart runs each time the fragment is shown again.
		if (list.getHeaderViewsCount() == 0) {
			list.addHeaderView(generateHeaderView(), null, false);
		}
		
		elements = getResources().getStringArray(R.array.tsa_general_elements);

		// A new adapter on every start, and the checked row is set again just after it.
		setupAdapter();
		aq.id(list).adapter(listAdapter);
		
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
		//manual offset of 1 because of header view
		int themeIndex = StyleModel.single().getThemeIndex() + 1;
		list.setItemChecked(themeIndex, true);
	}

	public void setupAdapter(){
		listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.li_settings_element_checkbox, Arrays.asList(elements)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = aq.inflate(convertView, R.layout.li_settings_element_checkbox, parent);
				}
				// Points the shared aq at this row; adapter positions don't count the header, so
				// elements[position] matches the row shown.
				aq.recycle(convertView);
				aq.id(android.R.id.text1).typeface(FontManager.single().AMERICAN_TYPEWRITER);
				aq.id(android.R.id.text1).text(elements[position]);
				return convertView;
			}
		};
	}
	
	private View generateHeaderView(){
		TextView v = (TextView) getActivity().getLayoutInflater().inflate(R.layout.v_settings_header, null);
		v.setText(R.string.tsa_small_title);
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		//manual shift by one because of header view
		int themeIndex = list.getCheckedItemPosition() - 1;
		StyleModel.single().setThemeIndex(themeIndex);
	}
}
