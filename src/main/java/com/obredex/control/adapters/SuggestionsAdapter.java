/*
 * Fills the search screen's suggestion list from a JSONArray in which each entry holds a
 * "location" object. The list reports at least VISIBLE_LINES rows, and any rows beyond the real
 * suggestions are drawn blank. With no suggestions at all, every row is blank except the third,
 * which shows the no-results text. setNewSuggestions swaps the array and redraws.
 * getSuggestionsCount gives the real number of entries, which callers need to tell padding rows
 * from data rows.
 */
package com.obredex.control.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BaseAdapter} used in search screen, where autocompleted suggestions
 * are shown.
 */
public class SuggestionsAdapter extends BaseAdapter {
	/**
	 * Minimum row count: with 3 suggestions getCount returns 8, and with 12 it returns 12.
	 */
	private static final int VISIBLE_LINES = 8;
	private static final String TAG = SuggestionsAdapter.class.getSimpleName();
	private JSONArray suggestions;
	private AQuery aq;
	private FontManager fm;

	/**
	 * Ctor for {@link SuggestionsAdapter}
	 * 
	 * @param context
	 *            Context of the application
	 * @param suggestions
	 *            {@link JSONArray} containing all suggestions
	 */
	public SuggestionsAdapter(Context context, JSONArray suggestions) {
		this.suggestions = suggestions;
		this.aq = new AQuery(context);
		this.fm = FontManager.single();
	}

	@Override
	public int getCount() {
		// A null array also yields VISIBLE_LINES, so the padding rows still render.
		return suggestions != null && suggestions.length() > VISIBLE_LINES ? suggestions.length()
				: VISIBLE_LINES;
	}

	/**
	 * Get current suggestion count
	 * 
	 * @return Integer number of suggestions
	 */
	public int getSuggestionsCount() {
		return suggestions == null ? 0 : suggestions.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;

		try {
			// An out-of-range position or a missing "location" key throws JSONException, which is
			// logged and gives a null return; getView only calls this for positions below the
			// array length.
			JSONObject jsonObj = (JSONObject) suggestions.get(position);
			object = (JSONObject) jsonObj.get("location");
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = aq.inflate(convertView, R.layout.v_li_row, parent);
			aq.recycle(convertView);

			holder = new ViewHolder();
			holder.locationTxt = aq.id(R.id.txt_location_name).getTextView();
			holder.noResultsTxt = aq.id(R.id.txt_no_results).getTextView();

			aq.id(holder.locationTxt).typeface(fm.AMERICAN_TYPEWRITER);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both text views exist in every row, so visibility is set on each bind because a recycled
		// row may last have shown a location.
		if (suggestions == null || suggestions.length() == 0) {
			aq.id(holder.noResultsTxt).visible();
			aq.id(holder.locationTxt).gone();
			// Position 2 is the third padded row, so the message appears once near the top rather
			// than on every row.
			if (position == 2) {
				aq.id(holder.noResultsTxt).text(R.string.tta_no_results);
			} else {
				// Clearing the text is needed because a recycled row may still hold the message.
				aq.id(holder.noResultsTxt).clear();
			}
		} else if (position < suggestions.length()) {
			JSONObject suggestion = (JSONObject) getItem(position);
			aq.id(holder.noResultsTxt).gone();
			aq.id(holder.locationTxt).visible();
			aq.id(holder.locationTxt).text(suggestion.optString("name"));
		} else {
			aq.id(holder.noResultsTxt).gone();
			// A padding row past the last suggestion is cleared so that a recycled row does not
			// keep a stale name.
			aq.id(holder.locationTxt).clear().visible();
		}

		return convertView;
	}

	/**
	 * Set new suggestions for this {@link SuggestionsAdapter}
	 * 
	 * @param suggestions
	 *            {@link JSONArray} containing all suggestions
	 */
	public void setNewSuggestions(JSONArray suggestions) {
		this.suggestions = suggestions;
		notifyDataSetChanged();
	}

	private class ViewHolder {
		public TextView locationTxt;
		public TextView noResultsTxt;
	}
}
