/*
 * Shows LoadingDialog over a plain Robolectric activity with each scenario constant and checks
 * when it closes and what it leaves behind. Forecast scenarios fetch for the current location and
 * show an error layout with Retry when the server fails; collection scenarios download purchased
 * collections from the test server, unpack them into the app directory and empty the zips folder.
 * The last test plants a zip cut short so unpacking fails, then checks no half-written collection
 * folder stays.
 */
package com.obredex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.model.CollectionsModel;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Clothing;
import com.obredex.objects.S3Asset;
import com.obredex.stub.ApiServer;
import com.obredex.wtfweather.AppFolderManager;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoadingDialogTest extends AppTest {

	private Activity host;

	@Before
	public void host() {
		// A fresh host activity is built before each test to own the dialog.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private LoadingDialog show(int scenario) {
		LoadingDialog dialog = new LoadingDialog(host, scenario, R.string.ls_connecting_to_stylist);
		dialog.show();
		return dialog;
	}

	@Test
	public void currentLocationScenarioDoesNotCloseWithoutAForecast() {
		AppRun.device(48.9, 2.4);
		LoadingDialog dialog = show(C.CURRENT_FORECAST_SCENARIO);
		// With no forecast loaded yet, dismiss is ignored and the dialog stays up until loading
		// ends.
		dialog.dismiss();
		assertTrue(dialog.isShowing());
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		assertNotNull(WeatherModel.single().getForecast());
		assertEquals("Paris", WeatherModel.single().getCity());
	}

	@Test
	public void aServerErrorShowsRetryAndRetryRunsTheScenarioAgain() {
		// This location's l leads the server to fail, which brings up the error layout.
		WeatherModel.single().addLocationToCache("{\"name\":\"Atlantis\",\"l\":\"/q/zmw:00000.0.00000\"}");
		LoadingDialog dialog = show(C.NEW_CURRENT_FORECAST_SCENARIO);
		assertTrue(idleUntil(() -> shown(window(dialog).findViewById(R.id.layout_error))));
		assertEquals("Something went wrong", text(window(dialog), R.id.txt_loading_status));
		assertEquals("Retry", text(window(dialog), R.id.btn_retry));

		// Adding Tokyo makes it current, so Retry loads Tokyo, whose third entry is 82 °F.
		WeatherModel.single().addLocationToCache(ApiServer.locationJson("Tokyo"));
		window(dialog).findViewById(R.id.btn_retry).performClick();
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		assertEquals(82.0, WeatherModel.single().getForecast().get(2).forecast.temp_f, 0);
	}

	@Test
	public void collectionAndForecastScenarioReloadsTheForecastOnceThenCloses() {
		located("Paris");
		int[] reloads = {0};
		WeatherModel.single().addDataChangeListener(new WeatherModel.OnWeatherDataChangeListener() {
			public void onCurrentLocationChanged() {
			}

			public void onForecastChanged() {
				reloads[0]++;
			}
		});
		LoadingDialog dialog = show(C.NEW_CURRENT_COLLECTION_AND_FORECAST_SCENARIO);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		// Extra 500 ms after closing so a late second reload would still be counted.
		AppRun.idleUntil(() -> false, 500);
		assertEquals(1, reloads[0]);
		assertTrue(CollectionsModel.single().isCollectionReady());
	}

	private void bought(String name) {
		Clothing clothing = new Clothing(name);
		clothing.s3_asset = new S3Asset();
		// Spaces become underscores in the download name: Winter Collection →
		// files/Winter_Collection.zip.
		clothing.s3_asset.url = server.url() + "files/" + name.replace(' ', '_') + ".zip";
		CollectionsModel.single().addPurchasedCollection(clothing);
	}

	@Test
	public void unpackingAllClosesOnlyWhenEveryPurchasedCollectionIsUnpacked() {
		bought("Winter Collection");
		bought("Summer Collection");
		LoadingDialog dialog = show(C.DOWNLOAD_UNZIP_ALL_PURCHASED_COLLECTIONS);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
		assertTrue(new File(AppRun.APP_DIR, "Winter Collection/Guy/coat.png").isFile());
		assertTrue(new File(AppRun.APP_DIR, "Summer Collection/Gal/sunhat.png").isFile());
		// Zips are deleted once unpacked.
		assertEquals(0, AppFolderManager.single().getZipsDir().list().length);
	}

	@Test
	public void unpackingAllClosesWhenEveryCollectionIsAlreadyUnpacked() throws IOException {
		for (String name : new String[] {"Winter Collection", "Summer Collection"}) {
			bought(name);
			new File(AppRun.APP_DIR, name).mkdirs();
			// An existing folder and an empty zip must count as already unpacked, so the dialog
			// closes without downloading.
			new FileOutputStream(new File(AppFolderManager.single().getZipsDir(), name.replace(' ', '_') + ".zip")).close();
		}
		LoadingDialog dialog = show(C.DOWNLOAD_UNZIP_ALL_PURCHASED_COLLECTIONS);
		assertTrue(idleUntil(() -> !dialog.isShowing()));
	}

	@Test
	public void aFailedUnpackShowsRetryAndLeavesNoFolderBehind() throws IOException {
		bought("Summer Collection");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("Summer Collection/"));
			zip.putNextEntry(new ZipEntry("Summer Collection/collection-label.png"));
			byte[] label = new byte[4096];
			// Seeded random bytes barely compress, so the entry's data extends well past byte 2048
			// and the cut lands inside it.
			new Random(1).nextBytes(label);
			zip.write(label);
		}
		try (FileOutputStream out = new FileOutputStream(new File(AppFolderManager.single().getZipsDir(), "Summer_Collection.zip"))) {
			// Only the first 2048 bytes are kept, so reading the entry fails partway.
			out.write(Arrays.copyOf(bytes.toByteArray(), 2048));
		}
		LoadingDialog dialog = show(C.DOWNLOAD_UNZIP_ALL_PURCHASED_COLLECTIONS);
		assertTrue(idleUntil(() -> shown(window(dialog).findViewById(R.id.layout_error))));
		assertEquals("Retry", text(window(dialog), R.id.btn_retry));
		// The failed unpack removes the collection folder it had started.
		assertFalse(new File(AppRun.APP_DIR, "Summer Collection").exists());
	}
}
