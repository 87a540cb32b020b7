/*
 * Checks the sectioned list adapters. BaseSectionedAdapter joins list adapters behind optional
 * caption headers. BaseSectionedCursorAdapter puts a header before each run of equal values in a
 * cursor column. The tests trace positions, items, enabled state and view types through both.
 */
package com.rennevia.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SectionedAdaptersTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ViewGroup parent = new FrameLayout(context);

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Captions are bracketed so that a header view can be told apart from an item's text.
	 */
	private TextView header(String caption) {
		TextView view = new TextView(context);
		view.setText("[" + caption + "]");
		return view;
	}

	@Test
	public void sectionsGetHeadersPositionsAndTheirOwnViewTypes() {
		BaseSectionedAdapter adapter = new BaseSectionedAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				return header(caption);
			}
		};
		ArrayAdapter<String> empty = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				Collections.<String>emptyList());
		// Sections: "One" gives a header and 2 items, the untitled one gives 3 items and no
		// header, the collapsed empty one gives nothing, and "Shown" gives only its header. That
		// totals 1 + 2 + 3 + 0 + 1 = 7 positions.
		adapter.addSection("One", new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		adapter.addSection(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Arrays.asList("c", "d", "e")));
		adapter.addSection("Collapsed", empty, true);
		adapter.addSection("Shown", empty);

		assertEquals(7, adapter.getCount());
		// Positions run [One], a, b, c, d, e, [Shown], so 2 is "b", 3 is "c" and 6 is the last
		// header.
		assertEquals("[One]", text(adapter.getView(0, null, parent)));
		assertEquals("b", adapter.getItem(2));
		assertEquals("c", adapter.getItem(3));
		assertEquals("[Shown]", text(adapter.getView(6, null, parent)));
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(3));
		assertFalse(adapter.isEnabled(6));
		// Five types fit one header type plus one type for each of the four added ArrayAdapters.
		// Headers are type 0, "a" in the first list is type 1, and "d" in the second is type 2. A
		// position past the end, 7, gives -1.
		assertEquals(5, adapter.getViewTypeCount());
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals(1, adapter.getItemViewType(1));
		assertEquals(2, adapter.getItemViewType(4));
		assertEquals(-1, adapter.getItemViewType(7));
	}

	/** A cursor of id, kind and name rows, the kind being the section column. */
	private BaseSectionedCursorAdapter kinds(Object[]... rows) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "kind", "name"});
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		// The "kind" column decides the sections. Headers show the caption followed by the
		// section's index.
		return new BaseSectionedCursorAdapter(context, cursor, "kind") {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				return header(caption + " " + index);
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return new TextView(context);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((TextView) view).setText(cursor.getString(2));
			}
		};
	}

	@Test
	public void cursorRowsGetAHeaderBeforeEachRunOfTheSectionColumn() {
		BaseSectionedCursorAdapter adapter = kinds(new Object[] {1, "Fruit", "apple"},
				new Object[] {2, "Fruit", "pear"}, new Object[] {3, "Nuts", "almond"});
		// Apple and pear share Fruit and almond is under Nuts, so the positions are [Fruit 0],
		// apple, pear, [Nuts 1], almond.
		assertEquals(5, adapter.getCount());
		assertEquals("[Fruit 0]", text(adapter.getView(0, null, parent)));
		assertEquals("pear", text(adapter.getView(2, null, parent)));
		assertEquals("[Nuts 1]", text(adapter.getView(3, null, parent)));
		assertEquals("almond", text(adapter.getView(4, null, parent)));
		// getItem hands back the cursor moved to that row, so column 2 is the row's name.
		assertEquals("apple", ((Cursor) adapter.getItem(1)).getString(2));
		assertEquals("almond", ((Cursor) adapter.getItem(4)).getString(2));
		// Headers are view type 0 and rows are type 1. getSectionPosition gives a header's
		// position, or -1 for a kind that is absent.
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(1, adapter.getItemViewType(4));
		assertEquals(3, adapter.getSectionPosition("Nuts"));
		assertEquals(-1, adapter.getSectionPosition("Seeds"));

		BaseSectionedCursorAdapter untitled = kinds(new Object[] {1, null, "fig"}, new Object[] {2, null, "kiwi"},
				new Object[] {3, "Nuts", "almond"});
		// Rows with a null kind still count as a section with a header at position 0. So fig and
		// kiwi sit at 1 and 2, and Nuts becomes section 1 at position 3.
		assertEquals(5, untitled.getCount());
		assertEquals("kiwi", text(untitled.getView(2, null, parent)));
		assertEquals("[Nuts 1]", text(untitled.getView(3, null, parent)));
		assertEquals("almond", text(untitled.getView(4, null, parent)));
	}
}
