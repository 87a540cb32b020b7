/*
 * Joins several list adapters into one list, each optionally led by a caption row that the
 * subclass draws through getHeaderView. Every public lookup walks the sections in the order they
 * were added. It subtracts each section's row count from the position until the position falls
 * inside one section, then passes that section the local position. Header rows use view type 0,
 * and each section's own types follow in a block after those of the sections before it.
 */
package com.rennevia.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSectionedAdapter extends BaseAdapter {
	/**
	 * View type shared by all header rows; item types start at 1, so they never equal it.
	 */
	private static int TYPE_SECTION_HEADER = 0;

	class Section {
		private String caption;
		private Adapter adapter;
		private boolean collapseEmpty;

		Section(String caption, Adapter adapter, boolean collapseEmpty) {
			this.caption = caption;
			this.adapter = adapter;
			this.collapseEmpty = collapseEmpty;
		}

		protected String getCaption() {
			return caption;
		}

		/**
		 * No caption means no header row. With collapseEmpty the header appears only when the
		 * adapter has rows, so an empty adapter leaves the section with 0 rows.
		 */
		public int getHeaderCount() {
			return caption != null ? (!collapseEmpty ? 1 : adapter != null
					&& adapter.getCount() > 0 ? 1 : 0) : 0;
		}

		public int getViewTypeCount() {
			return adapter != null ? adapter.getViewTypeCount() : 0;
		}

		public Object getItem(int position) {
			return position >= getHeaderCount() ? adapter
					.getItem(position - getHeaderCount()) : this;
		}

		public long getItemId(int position) {
			return position < getHeaderCount() ? position : adapter
					.getItemId(position - getHeaderCount());
		}

		/**
		 * offset moves the inner adapter's types into this section's block, so a first section
		 * with types 0 and 1 reports 1 and 2.
		 */
		public int getViewType(int offset, int position) {
			return position < getHeaderCount() ? TYPE_SECTION_HEADER : adapter
					.getItemViewType(position - getHeaderCount()) + offset;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return position < getHeaderCount() ? getHeaderView(caption,
					position, convertView, parent) : adapter.getView(position
					- getHeaderCount(), convertView, parent);
		}

		public int getSectionCount() {
			int count = 0;
			if (adapter != null)
				count += adapter.getCount();
			return count + getHeaderCount();
		}
	}

	private List<Section> sections = new ArrayList<Section>();

	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);

	public void addSection(Adapter adapter) {
		sections.add(new Section(null, adapter, false));
	}

	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter, false));
	}

	public void addSection(String caption, Adapter adapter, boolean collapseEmpty) {
		sections.add(new Section(caption, adapter, collapseEmpty));
	}

	@Override
	public Object getItem(int position) {
		for (Section section : sections) {
			int size = section.getSectionCount();
			if (position < size)
				return section.getItem(position);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (Section section : sections) {
			int size = section.getSectionCount();
			if (position < size)
				return section.getItemId(position);
			position -= size;
		}
		// For a position past the end, this returns what is left after subtracting every section's
		// size.
		return position;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Section section : sections)
			total += section.getSectionCount();
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 to count the shared header type.
		int total = 1;
		for (Section section : sections)
			total += section.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Section section : sections) {
			int size = section.getSectionCount();
			if (position < size)
				return section.getViewType(typeOffset, position);
			// Skips past this section's block so the next section's types start after it; sections
			// with 1 and 2 types use 1, then 2 and 3.
			typeOffset += section.getViewTypeCount();
			position -= size;
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows can't be clicked, which is why areAllItemsEnabled reports false.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Section section : sections) {
			int size = section.getSectionCount();
			if (position < size)
				return section.getView(position, convertView, parent);
			position -= size;
		}
		return null;
	}

}
