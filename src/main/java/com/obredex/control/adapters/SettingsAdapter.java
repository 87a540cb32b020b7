/*
 * Builds a sectioned settings list, where each named section wraps a list of
 * SettingsAdapterElement items in a SubsectionAdapter and passes it to the inherited addSection.
 * Header rows and element rows are inflated once and then reused. Each view carries a tag object
 * that caches its child views, so rebinding only sets text, icon and id. Element rows get the
 * shared typeface from FontManager, while header rows keep the layout's font.
 */
package com.obredex.control.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;
import com.rennevia.view.adapter.BaseSectionedAdapter;

import java.util.ArrayList;

public class SettingsAdapter extends BaseSectionedAdapter {

	private FontManager fm;

	public SettingsAdapter() {
		super();
		fm = FontManager.single();
	}

	/**
	 * Wraps the given list without copying it, so later changes to that list show up in the
	 * section's rows after the adapter is notified.
	 */
	public void addSection(String secitonHeader, ArrayList<SettingsAdapterElement> list) {
		this.addSection(secitonHeader, new SubsectionAdapter(list));
	}

	@Override
	protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createHeaderView(parent);
		}

		// The cast assumes any recycled convertView came from createHeaderView; a view with a
		// different tag would throw ClassCastException.
		HeaderTag tag = (HeaderTag) convertView.getTag();
		tag.txtCaption.setText(caption);

		return convertView;
	}

	private View createHeaderView(ViewGroup parent) {
		View ret = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_settings_header,
				parent, false);

		HeaderTag tag = new HeaderTag();
		tag.txtCaption = (TextView) ret.findViewById(R.id.txtName);
		ret.setTag(tag);

		return ret;
	}

	/**
	 * Inflate layout for one settings element.
	 * 
	 * @param parent
	 * @return Inflated {@link View} for one element.
	 */
	View createPlainElementView(ViewGroup parent) {
		View ret = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_settings_element,
				parent, false);

		ElementTag tag = new ElementTag();
		tag.txtCaption = (TextView) ret.findViewById(R.id.list_item_text);
		tag.imgIcon = (ImageView) ret.findViewById(R.id.list_item_icon);

		tag.txtCaption.setTypeface(fm.AMERICAN_TYPEWRITER);
		ret.setTag(tag);
		return ret;
	}

	protected class SubsectionAdapter extends BaseAdapter {

		ArrayList<SettingsAdapterElement> mData;

		public SubsectionAdapter(ArrayList<SettingsAdapterElement> list) {
			mData = list;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the element's own id rather than its position, so two elements with
			// the same id report the same row id.
			return mData.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingsAdapterElement item = mData.get(position);
			if (convertView == null) {
				convertView = createPlainElementView(parent);
			}

			ElementTag vholder = (ElementTag) convertView.getTag();
			vholder.txtCaption.setText(item.getCaption());
			// Copying the caption into the public mCaption field lets code that holds the row view
			// read it through getTag() without going through the TextView.
			vholder.mCaption = item.getCaption();
			vholder.imgIcon.setImageDrawable(item.getIcon());
			// The view id is also set to the element id, so a click handler can tell rows apart
			// with View.getId().
			convertView.setId(item.getId());

			return convertView;
		}

	}

	static class HeaderTag {
		TextView txtCaption;
	}

	public class ElementTag {
		TextView txtCaption;
		public String mCaption;
		ImageView imgIcon;
	}

}
