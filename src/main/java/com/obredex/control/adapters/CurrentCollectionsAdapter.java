package com.obredex.control.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obredex.objects.Clothing;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.List;

/**
 * {@link BaseAdapter} that populate list of current collection on device.
 */
public class CurrentCollectionsAdapter extends BaseAdapter {

	/**
	 * The list must not be null when the view asks for its size, since getCount does not check it.
	 */
	private List<Clothing> collections;
	private AQuery aq;
	private int checkIndex;

	/**
	 * Ctor for {@link CurrentCollectionsAdapter}
	 * 
	 * @param context
	 *            Context of the application
	 * @param collections
	 *            {@link List} list of current collections
	 */
	public CurrentCollectionsAdapter(Context context, List<Clothing> collections) {
		this.collections = collections;
		aq = new AQuery(context);
	}

	@Override
	public int getCount() {
		return collections.size();
	}

	@Override
	public Object getItem(int position) {
		return collections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = aq.inflate(convertView,
					R.layout.li_settings_collections_element, parent);
			aq.recycle(convertView);

			holder = new ViewHolder();
			holder.colName = (CheckedTextView) aq.id(R.id.txt_col_name).getView();
			holder.colDescr = aq.id(R.id.txt_col_descr).getTextView();

			aq.id(holder.colName).typeface(FontManager.single().AMERICAN_TYPEWRITER);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// If the list is null the recycled row keeps its previous text.
		if (collections != null) {
			// Row 0 always shows the built-in collection name and description, whatever its list
			// entry holds.
			aq.id(holder.colName).text(
					position == 0 ? "Basic Neutral" : collections.get(position).name);
			// Every row after the first is labelled as purchased.
			aq.id(holder.colDescr).text(position == 0 ? "Included with App" : "Purchased");
		}
		return convertView;
	}

	/**
	 * Refresh content inside {@link CurrentCollectionsAdapter}. Set new content
	 * and notify ListView that data were changed.
	 * 
	 * @param collections
	 *            {@link List} list of current collections
	 */
	public void refreshAdapter(List<Clothing> collections) {
		this.collections = collections;
		// The new list replaces the old one and all visible rows are rebuilt.
		notifyDataSetChanged();
	}

	/**
	 * Set checked item in list of current collections.
	 * 
	 * @param index
	 *            Int placeholder for index of chosen item
	 */
	public void setCheckedItem(int index) {
		// The index is only stored here; no row is redrawn, and getView does not read it.
		this.checkIndex = index;
	}

	/**
	 * Get currently checked item in list of current collections.
	 * 
	 * @return Int placeholder for index of chosen item
	 */
	public int getCheckIndex() {
		return this.checkIndex;
	}

	private class ViewHolder {
		public CheckedTextView colName;
		public TextView colDescr;
	}

}
