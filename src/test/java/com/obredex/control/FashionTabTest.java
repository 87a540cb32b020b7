/*
 * One test follows the fashion tab from its start to the product list. It unpacks the basic
 * collection, places the device in Sydney with the guy model, builds FashionTabActivity, and waits
 * for its loading dialog to close and for retail entries "11" to "15". It then reads page 1 of the
 * pager, toggles the price tags and opens the product list from tag 2, whose rows come from
 * ProductAdapter.
 */
package com.obredex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.model.GenderModel;
import com.obredex.model.WeatherModel;
import com.obredex.wtfweather.AppDataManager;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The fashion tab and the product list a tag opens. */
public class FashionTabTest extends AppTest {

	@Test
	public void modelDressedForEachPeriodWithPriceTagsThatOpenTheProductList() throws Exception {
		AppDataManager.single().unzipAssetsAppData("Basic Collection.zip");
		located("Sydney");
		GenderModel.single().setNewWeatherModel(C.GUY);
		FashionTabActivity tab = Robolectric.buildActivity(FashionTabActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		for (int id = 11; id <= 15; id++) {
			// Each id from 11 to 15 is polled as a string key and given as the assertion message,
			// so a failure names the missing id.
			String priceId = String.valueOf(id);
			assertTrue(priceId, idleUntil(() -> WeatherModel.single().getRetail(priceId) != null));
		}
		assertFalse(shown(window(dialog).findViewById(R.id.layout_error)));
		assertTrue(new File(AppRun.APP_DIR, "Current clothing/Guy_4.png").isFile());
		assertEquals("Basic Collection", text(tab, R.id.txt_col_name));

		// The first call moves the pager and runs one looper step. The second lays the pager out
		// again and returns page 1's view.
		page(tab, 1);
		View tonight = page(tab, 1);
		assertEquals("Tonight: 72°", text(tonight, R.id.txt_time));
		assertEquals("Low: 65°", text(tonight, R.id.txt_temp));
		assertTrue(idleUntil(() -> ((ImageView) tonight.findViewById(R.id.img_model)).getDrawable() instanceof BitmapDrawable));
		// polo, chinos, sneakers and cap hang on tags 1, 2, 3 and 5
		assertTrue(shown(tonight.findViewById(R.id.imageView1)));
		// Image views and tag buttons are numbered apart: image 4 is hidden and image 5 shown,
		// while button 4 is shown and button 5 hidden.
		assertTrue(shown(tonight.findViewById(R.id.imageView5)));
		assertFalse(shown(tonight.findViewById(R.id.imageView4)));
		assertTrue(shown(tonight.findViewById(R.id.tagbutton4)));
		assertFalse(shown(tonight.findViewById(R.id.tagbutton5)));

		// Each click on the collection label flips the price tags: hidden after the first click,
		// shown after the second.
		tab.findViewById(R.id.img_col_label).performClick();
		assertFalse(shown(tonight.findViewById(R.id.pricetags)));
		tab.findViewById(R.id.img_col_label).performClick();
		assertTrue(shown(tonight.findViewById(R.id.pricetags)));

		tonight.findViewById(R.id.tagbutton2).performClick();
		// Reading the next started intent removes it from the shadow's queue. The intent carries
		// the chosen item as "SelectedItem".
		Intent details = shadowOf(tab).getNextStartedActivity();
		assertEquals("chinos.png", details.getStringExtra("SelectedItem"));
		// Started from that intent by AppRun.start, since the click only records the intent.
		Activity products = AppRun.start(details);
		ListView list = (ListView) products.findViewById(R.id.productList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// ProductAdapter writes the retail's name to txt_title and its product to txt_col_descr.
		assertEquals("City Outfitters", text(row, R.id.txt_title));
		assertEquals("Basic Collection chinos", text(row, R.id.txt_col_descr));
	}
}
