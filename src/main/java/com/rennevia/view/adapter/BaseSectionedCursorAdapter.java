/*
 * Shows a cursor's rows with a header row inserted before each run of rows that share a value in
 * the named column. buildSections scans the cursor once, at construction, and records where each
 * header lands in the combined list. getItem and getView then map any other position back to its
 * cursor row by subtracting the number of headers before it.
 */
package com.rennevia.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public abstract class BaseSectionedCursorAdapter extends CursorAdapter {

	private static final int TYPE_SECTION_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> sectionForPosition = new HashMap<Integer, String>();
	private HashMap<String, Integer> positionForSection = new HashMap<String, Integer>();
	/**
	 * Header positions in ascending order, which the binary searches below depend on.
	 */
	private ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
	private String sectionFieldName;

	public BaseSectionedCursorAdapter(Context context, Cursor c,
			String sectionFieldName) {
		super(context, c, true);
		this.sectionFieldName = sectionFieldName;
		buildSections(c);
	}

	private void buildSections(Cursor c) {
		int position = 0;
		String lastSection = null;

		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					String currentSection = c.getString(c
							.getColumnIndex(sectionFieldName));
					// A run of null values shares one header too.
					if (position == 0 || !TextUtils.equals(lastSection, currentSection)) {
						// Each header comes after every earlier row and header, so the values A,
						// A, B put A's header at 0 and B's at 2 + 1 = 3.
						int sectionsCountBeforeCurrent = sectionPositions.size();
						int sectionPosition = position + sectionsCountBeforeCurrent;
						
						// A value that comes back after a different one gets a second header, and
						// this map keeps the later position.
						positionForSection.put(currentSection, sectionPosition);
						sectionForPosition.put(sectionPosition, currentSection);
						sectionPositions.add(sectionPosition);
						lastSection = currentSection;
					}

					position++;
				} while (c.moveToNext());
			}
		}
	}

	public int getSectionPosition(String category) {
		Integer position = positionForSection.get(category);
		return position == null ? -1 : position;
	}

	@Override
	public int getCount() {
		return super.getCount() + sectionForPosition.size();
	}

	@Override
	public Object getItem(int position) {
		if (sectionForPosition.containsKey(position)) {
			return sectionForPosition.get(position);
		}
		// insertion point equals the number of headers before this position
		int index = -1 * Collections.binarySearch(sectionPositions, position) - 1;
		return super.getItem(position - index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (sectionForPosition.containsKey(position)) {
			String sectionName = sectionForPosition.get(position);
			// The header's ordinal among the headers, not its list position, is passed as index.
			int sectionIndex = sectionPositions.indexOf(position);
			view = getHeaderView(sectionName, sectionIndex, convertView, parent);
		} else {
			// insertion point equals the number of headers before this position
			int index = -1 * Collections.binarySearch(sectionPositions,
					position) - 1;
			view = super.getView(position - index, convertView, parent);
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return sectionForPosition.containsKey(position) ? TYPE_SECTION_HEADER
				: TYPE_ITEM;
	}

	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);


}
