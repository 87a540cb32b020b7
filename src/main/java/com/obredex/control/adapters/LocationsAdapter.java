package com.obredex.control.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.androidquery.AQuery;
import com.obredex.objects.Location;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.List;

/**
 * {@link BaseAdapter} that handle list of saved locations inside the app.
 */
public class LocationsAdapter extends BaseAdapter {

	private int checkIndex, delIndex;
	private boolean deleteMode;
	private List<Location> locations;
	private AQuery aq;
	/**
	 * One listener is shared by every row's delete button, so a click always reports delIndex, not
	 * the row the button sits in.
	 */
	private View.OnClickListener btnDelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (callback != null) {
				callback.onLocationDelete(delIndex);
			}
		}
	};
	private LocationsChangeListener callback;
	private FontManager fm;

	/**
	 * Ctor for {@link LocationsAdapter}
	 * 
	 * @param context
	 *            Context of the application
	 * @param locations
	 *            {@link List} list of currently saved locations
	 * @param checkIndex
	 *            Int placeholder for index of shown location
	 * @param callback
	 *            Listener notified when a location is deleted
	 */
	public LocationsAdapter(Context context, List<Location> locations, int checkIndex,
			LocationsChangeListener callback) {
		this.locations = locations;
		this.callback = callback;
		this.checkIndex = checkIndex;
		this.aq = new AQuery(context);
		this.fm = FontManager.single();
	}

	@Override
	public int getCount() {
		// The list must not be null here, since getCount does not check it.
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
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
					R.layout.li_settings_weather_element_checkbox, parent);
			aq.recycle(convertView);

			holder = new ViewHolder();
			holder.locationName = (CheckedTextView) aq.id(R.id.txt_loc_name).getView();
			holder.btnDelete = aq.id(R.id.btn_del).getButton();

			aq.id(holder.locationName).typeface(fm.AMERICAN_TYPEWRITER);
			// The listener is attached once at inflation and stays with the view as it is
			// recycled.
			aq.id(holder.btnDelete).clicked(btnDelListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (locations != null) {
			Location loc = locations.get(position);
			aq.id(holder.locationName).text(loc.name);

			// The button is only ever made visible here; a recycled row that showed it keeps it
			// visible even when this condition fails.
			if (position == delIndex && deleteMode)
				aq.id(holder.btnDelete).visible();
		}

		return convertView;

	}

	/**
	 * Set delete mode as active for this {@link LocationsAdapter}.
	 */
	public void activateDeleteMode() {
		// Rows are redrawn so the delete button can appear on the row at delIndex.
		this.deleteMode = true;

		notifyDataSetChanged();
	}

	/**
	 * Set delete mode as inactive for this {@link LocationsAdapter}.
	 */
	public void deactivateDeleteMode() {
		// No redraw is requested, so a shown delete button stays until the list is next refreshed.
		this.deleteMode = false;
	}

	/**
	 * Set delete index.
	 * 
	 * @param index
	 *            New delete index
	 */
	public void setDelIndex(int index) {
		// Set this before activating delete mode, since both the visible button and the delete
		// callback use it.
		this.delIndex = index;
	}

	/**
	 * Set selected item in list of locations.
	 * 
	 * @param index
	 *            Int placeholder for index of chosen item
	 */
	public void setCheckedItem(int index) {
		// The index is only stored; getView does not use it.
		this.checkIndex = index;
	}

	/**
	 * Get currently checked item in list of locations.
	 * 
	 * @return Int placeholder for index of chosen item
	 */
	public int getCheckIndex() {
		return checkIndex;
	}

	private class ViewHolder {
		public CheckedTextView locationName;
		public Button btnDelete;
	}

	/**
	 * Listener notified when a saved location is to be deleted.
	 */
	public interface LocationsChangeListener {
		/**
		 * Delete already saved location.
		 * 
		 * @param index
		 *            Int placeholder of location to be deleted
		 */
		public void onLocationDelete(int index);
	}
}
