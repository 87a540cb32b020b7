package com.obredex.control.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.List;

/**
 * This {@link BaseAdapter} is used for {@link android.widget.ListView ListView}
 * containing list of available in-app purchases.
 */
public class AdditionalCollectionsAdapter extends BaseAdapter {

	/**
	 * Both lists are read by the same position, so prices must hold at least as many entries as
	 * collections or getView throws.
	 */
	private List<String> collections, prices;
	private AQuery aq;

	/**
	 * The ctor.
	 * 
	 * @param context
	 *            Context of the application
	 * @param collections
	 *            {@link List} of in-app collection names
	 * @param prices
	 *            {@link List} of prices for each item
	 */
	public AdditionalCollectionsAdapter(Context context, List<String> collections,
			List<String> prices) {
		this.collections = collections;
		this.prices = prices;
		this.aq = new AQuery(context);
	}

	@Override
	public int getCount() {
		// A null collections list shows as an empty list rather than failing.
		return collections != null ? collections.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return collections != null ? collections.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated only when none is recycled; a reused row keeps its holder in the tag.
		if (convertView == null) {
			convertView = aq.inflate(convertView,
					R.layout.li_settings_addition_collection_element, parent);
			aq.recycle(convertView);

			holder = new ViewHolder();
			holder.colName = aq.id(R.id.txt_sale_col_name).getTextView();
			holder.colPrice = aq.id(R.id.txt_col_price).getTextView();

			// The typeface is set once at inflation, so recycled rows keep it without resetting.
			aq.id(holder.colName).typeface(FontManager.single().AMERICAN_TYPEWRITER);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// When either list is null the row keeps the text of whatever item it last showed.
		if (collections != null && prices != null) {
			aq.id(holder.colName).text(collections.get(position));
			aq.id(holder.colPrice).text(prices.get(position));
		}

		return convertView;
	}

	/**
	 * Set new content to this {@link BaseAdapter} and notify if content has
	 * changed.
	 * 
	 * @param collections
	 *            {@link List} of in-app collection names
	 * @param prices
	 *            {@link List} of prices for each item
	 */
	public void setNewContent(List<String> collections, List<String> prices) {
		// Both lists are replaced together and the list view is told to redraw all rows.
		this.collections = collections;
		this.prices = prices;

		notifyDataSetChanged();
	}

	private class ViewHolder {
		public TextView colName;
		public TextView colPrice;
	}

}
