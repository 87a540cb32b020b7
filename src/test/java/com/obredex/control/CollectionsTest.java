/*
 * Each test reaches the collections screen through the settings tab. openCollections builds
 * SettingsTabActivity, clicks row 8 of its list and keeps the fragment's view in screen, which the
 * tests then query by id. Store answers are set with IabHelper.setPaid, unpaid by default from
 * AppTest. The outcome is read from CollectionsModel, the list adapters and the files unpacked
 * under AppRun.APP_DIR.
 */
package com.obredex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.billing.IabHelper;
import com.obredex.model.CollectionsModel;
import com.obredex.wtfweather.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Collections: owned and for sale, preview and purchase, unpacking all. */
public class CollectionsTest extends AppTest {

	/**
	 * Set by openCollections, which every test calls before using these fields.
	 */
	private ActivityController<SettingsTabActivity> controller;
	private SettingsTabActivity settings;
	private View screen;

	private void openCollections() {
		controller = Robolectric.buildActivity(SettingsTabActivity.class).setup();
		settings = controller.get();
		// The condition holds at once, so this runs exactly one 100 ms step of the looper, letting
		// posted work run before views are read.
		AppRun.idleUntil(() -> true, 0);
		ListView list = (ListView) settings.findViewById(R.id.list);
		// The clicked view is a fresh row built for position 8 and is passed with id 0. The click
		// replaces the settings fragment.
		list.performItemClick(list.getAdapter().getView(8, null, list), 8, 0);
		AppRun.idleUntil(() -> true, 0);
		// Looked up after the click, because the container now holds the screen that the row
		// opened.
		Fragment fragment = settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_content);
		screen = fragment.getView();
		// Waits up to WAIT for btn_restore to be visible before the test reads the lists.
		assertTrue(idleUntil(() -> shown(screen.findViewById(R.id.btn_restore))));
	}

	private ListView forSale() {
		return (ListView) screen.findViewById(R.id.list_for_sale);
	}

	/** Row views of a list without its header, as the list shows them. */
	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// A new view from the adapter, not the one on screen, with the position counted as the
		// adapter counts it.
		return adapter.getView(position, null, list);
	}

	@Test
	public void ownedAndForSaleWithStorePricesAndRestoreWithNothingOwned() {
		openCollections();
		ListView current = (ListView) screen.findViewById(R.id.list_current);
		assertEquals("Basic Neutral", text(row(current, 1), R.id.txt_col_name));
		assertEquals("Included with App", text(row(current, 1), R.id.txt_col_descr));
		assertEquals(3, forSale().getAdapter().getCount());
		assertEquals("Winter Collection", text(row(forSale(), 1), R.id.txt_sale_col_name));
		assertEquals("$1.99", text(row(forSale(), 1), R.id.txt_col_price));
		assertEquals("$0.99", text(row(forSale(), 2), R.id.txt_col_price));
		assertFalse(shown(screen.findViewById(R.id.progressBar3)));

		screen.findViewById(R.id.btn_restore).performClick();
		// The restore is polled through the latest toast. With nothing paid, the purchased list
		// keeps its single entry.
		assertTrue(idleUntil(() -> "No purchased collections found".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, CollectionsModel.single().getPurchasedCollections().size());
	}

	@Test
	public void buyingUnpaidIsRefusedAndAPaidPurchaseDownloadsUnpacksAndBecomesCurrent() {
		openCollections();
		// Row 1 is clicked with id 1. The preview is started from the settings activity, so follow
		// reads it there.
		forSale().performItemClick(row(forSale(), 1), 1, 1);
		Activity preview = AppRun.follow(settings);
		assertEquals("Winter Collection", text(preview, R.id.txt_sale_col_name));
		assertEquals("$1.99", text(preview, R.id.txt_col_price));
		ImageView image = (ImageView) preview.findViewById(R.id.img_preview);
		assertTrue(idleUntil(() -> !shown(preview.findViewById(R.id.progressBar2))));
		// Checked only after progressBar2 hides, once the preview image has loaded.
		assertEquals(300, image.getDrawable().getIntrinsicWidth());

		preview.findViewById(R.id.btn_buy).performClick();
		// Runs the looper for half a second. The buy button is then hidden while the purchased
		// count stays at 1, since the winter item is still unpaid.
		AppRun.idleUntil(() -> false, 500);
		assertFalse(shown(preview.findViewById(R.id.btn_buy)));
		assertEquals(1, CollectionsModel.single().getPurchasedCollections().size());

		IabHelper.setPaid("obredex.wtf.winter", true);
		// A second preview, built from the same intent, meets the store after winter has been
		// marked paid.
		Activity again = Robolectric.buildActivity(CollectionPreviewActivity.class, preview.getIntent()).setup().get();
		again.findViewById(R.id.btn_buy).performClick();
		File coat = new File(AppRun.APP_DIR, "Winter Collection/Guy/coat.png");
		// Both must hold: the unpacked file exists and the current collection's name has changed.
		assertTrue(idleUntil(() -> coat.isFile() && "Winter Collection".equals(
				CollectionsModel.single().getCurrentCollection().name)));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the PNG header is read; this fills outWidth and
		// outHeight without building a bitmap.
		BitmapFactory.decodeFile(coat.getPath(), size);
		assertEquals(600, size.outWidth);
		assertEquals(800, size.outHeight);
		// After unpacking, the .png exists and the .svg of the same name does not.
		assertFalse(new File(AppRun.APP_DIR, "Winter Collection/Guy/coat.svg").exists());
		assertEquals(1, CollectionsModel.single().getCurrentCollectionIndex());
	}

	@Test
	public void restoreFindsWhatWasPaidForAndUnpacksAllPurchasedCollections() {
		// Marked paid before the screen opens, so restore finds summer.
		IabHelper.setPaid("obredex.wtf.summer", true);
		openCollections();
		screen.findViewById(R.id.btn_restore).performClick();
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
		Dialog unpacking = ShadowDialog.getLatestDialog();
		// Waits for a dialog to appear, then for that same dialog to close, which marks the end of
		// unpacking.
		assertTrue(idleUntil(() -> !unpacking.isShowing()));

		// Purchased grows from 1 to 2 with summer at index 1, and for-sale drops from 3 rows to 2
		// with winter still at row 1.
		assertEquals(2, CollectionsModel.single().getPurchasedCollections().size());
		assertEquals("Summer Collection", CollectionsModel.single().getPurchasedCollections().get(1).name);
		assertTrue(new File(AppRun.APP_DIR, "Summer Collection/Gal/sunhat.png").isFile());
		assertEquals(2, forSale().getAdapter().getCount());
		assertEquals("Winter Collection", text(row(forSale(), 1), R.id.txt_sale_col_name));

		ListView current = (ListView) screen.findViewById(R.id.list_current);
		assertEquals("Summer Collection", text(row(current, 2), R.id.txt_col_name));
		current.performItemClick(row(current, 2), 2, 1);
		// The current collection is read only after the activity is paused.
		controller.pause();
		assertNotNull(CollectionsModel.single().getCurrentCollection());
		assertEquals("Summer Collection", CollectionsModel.single().getCurrentCollection().name);
	}
}
