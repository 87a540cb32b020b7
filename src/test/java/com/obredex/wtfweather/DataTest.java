/*
 * Checks how the app keeps clothing collections on disk. It covers unpacking an archive from the
 * zips folder, with SVG layers turned into PNGs, and converting SVG collections already in the app
 * folder while the splash screen starts. It also covers merging a base model with the layers
 * picked for a forecast into one current-clothing image. Each test first writes its input files or
 * zip, then drives the app code, then checks the files left behind and the pixels decoded from
 * them.
 */
package com.obredex.wtfweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.control.SplashActivity;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.stub.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Collections on disk: unpacking, converting old SVG folders, merging the dressed model. */
public class DataTest extends AppTest {

	/**
	 * A 600 by 800 canvas whose red rectangle fills only the top half, rows 0 to 399. A rendered
	 * copy is therefore red at y = 100 and transparent at y = 600, which is what the pixel checks
	 * below rely on.
	 */
	private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='600' height='800'>"
			+ "<rect x='0' y='0' width='600' height='400' fill='#ff0000'/></svg>";

	/**
	 * Parent folders are made first because FileOutputStream does not create missing directories.
	 * The text is written as UTF-8.
	 */
	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void unpackingSkipsAnEntryThatEscapesTheAppFolderOrIsNoImage() throws IOException {
		// App data is set up before the archive is built, and the archive goes into the folder
		// getZipsDir returns.
		AppDataManager.single().initAppData();
		File zip = new File(AppFolderManager.single().getZipsDir(), "Evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Four entries: a folder entry, an SVG whose path climbs out of the app folder, a text
			// file and a proper SVG layer. Only the last is expected to land, as a PNG.
			out.putNextEntry(new ZipEntry("Evil/"));
			// Resolved against the app folder, this path points at its parent. The asserts after
			// unzipping check that neither the SVG nor a PNG made from it shows up there.
			out.putNextEntry(new ZipEntry("../escaped.svg"));
			out.write(SVG.getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("Evil/readme.txt"));
			out.write("Not an image".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("Evil/layer.svg"));
			out.write(SVG.getBytes("UTF-8"));
		}
		// The asserts that follow also require the archive itself to be deleted once unpacked.
		AppDataManager.single().unzipData(zip.getPath());

		assertFalse(new File(AppRun.APP_DIR.getParentFile(), "escaped.png").exists());
		assertFalse(new File(AppRun.APP_DIR.getParentFile(), "escaped.svg").exists());
		// The SVG layer is expected as a PNG of the same name, rendered at the SVG's own 600 by
		// 800 size.
		Bitmap layer = BitmapFactory.decodeFile(new File(AppRun.APP_DIR, "Evil/layer.png").getPath());
		assertEquals(600, layer.getWidth());
		assertEquals(800, layer.getHeight());
		assertEquals(Color.RED, layer.getPixel(300, 100));
		assertEquals(Color.TRANSPARENT, layer.getPixel(300, 600));
		assertFalse(new File(AppRun.APP_DIR, "Evil/readme.txt").exists());
		assertFalse(zip.exists());
	}

	@Test
	public void startUpConvertsOldSvgCollectionsWithTheirCount() throws IOException {
		// Two old collections, holding three SVGs in all. One is a collection label at the
		// collection's top level, and the others sit in model subfolders.
		write(new File(AppRun.APP_DIR, "Basic Collection/collection-label.svg"), SVG);
		write(new File(AppRun.APP_DIR, "Basic Collection/Guy/guy-model.svg"), SVG);
		write(new File(AppRun.APP_DIR, "Winter Collection/Gal/coat.svg"), SVG);
		AppRun.device(48.9, 2.4);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		File coat = new File(AppRun.APP_DIR, "Winter Collection/Gal/coat.png");
		// The test waits until the last PNG exists and the splash text reports the second of the
		// two collections. Which collection comes second is not fixed, so the match below accepts
		// either name.
		assertTrue(idleUntil(() -> coat.isFile()
				&& ((TextView) splash.findViewById(R.id.textDescription)).getText().toString().endsWith("(2/2)...")));

		String progress = ((TextView) splash.findViewById(R.id.textDescription)).getText().toString();
		assertTrue(progress, progress.matches("Converting (Basic|Winter) Collection \\(2/2\\)\\.\\.\\."));
		assertTrue(new File(AppRun.APP_DIR, "Basic Collection/Guy/guy-model.png").isFile());
		// Conversion must remove the SVG sources, the top-level label included.
		assertFalse(new File(AppRun.APP_DIR, "Basic Collection/Guy/guy-model.svg").exists());
		assertFalse(new File(AppRun.APP_DIR, "Basic Collection/collection-label.svg").exists());
	}

	@Test
	public void theMergedModelHoldsTheBaseAndTheLayersForGuyAndGal() throws Exception {
		// The forecast is parsed as a list from the stub server's JSON for Paris, and the neutral
		// collection is unpacked from the app's assets.
		AppDataManager.single().unzipAssetsAppData(AppDataManager.ASSET_NEUTRAL_COLLECTION);
		List<ServerForecastResponse> forecast = new Gson().fromJson(ApiServer.forecastJson("Paris"),
				new TypeToken<List<ServerForecastResponse>>() {}.getType());
		String basic = new File(AppRun.APP_DIR, "Basic Collection").getPath();
		Context context = WtfWeatherApp.getContext();
		for (int model : new int[] {C.GUY, C.GAL}) {
			// The current model is stored before each merge. commit writes it synchronously rather
			// than leaving it to a later background write.
			context.getSharedPreferences(C.PREFS_WEATHER_MODEL, Context.MODE_PRIVATE).edit()
					.putInt(C.PREFS_KEY_CURRENT_MODEL, model).commit();
			// A one-slot array lets the anonymous subclass set the flag. run() is called directly
			// on the test thread, so the flag can be checked as soon as it returns.
			boolean[] merged = {false};
			new BitmapProcessRunnable(forecast, basic) {
				@Override
				public void onBitmapMerged() {
					merged[0] = true;
				}
			}.run();
			assertTrue(merged[0]);
		}
		// now in Paris: the guy in a polo, chinos, sneakers and a cap; the gal in a blouse, capris,
		// flats and sunglasses, over their base models
		Bitmap guy = BitmapFactory.decodeFile(new File(AppRun.APP_DIR, "Current clothing/Guy_0.png").getPath());
		assertEquals(Color.parseColor("#2f4f4f"), guy.getPixel(300, 300));
		assertEquals(Color.parseColor("#800000"), guy.getPixel(300, 500));
		assertEquals(Color.parseColor("#483d8b"), guy.getPixel(300, 750));
		assertEquals(Color.parseColor("#b8860b"), guy.getPixel(300, 60));
		assertEquals(Color.parseColor("#e0b090"), guy.getPixel(300, 170));
		// A corner point outside the base and every layer must stay transparent.
		assertEquals(Color.TRANSPARENT, guy.getPixel(50, 50));

		Bitmap gal = BitmapFactory.decodeFile(new File(AppRun.APP_DIR, "Current clothing/Gal_0.png").getPath());
		assertEquals(Color.parseColor("#2f4f4f"), gal.getPixel(300, 300));
		assertEquals(Color.parseColor("#b8860b"), gal.getPixel(300, 135));
		assertEquals(Color.parseColor("#e8b898"), gal.getPixel(300, 170));
		// The collection label is expected in the current-clothing folder next to the merged
		// models.
		assertTrue(new File(AppRun.APP_DIR, "Current clothing/collection-label.png").isFile());
	}
}
