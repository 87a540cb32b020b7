/*
 * Unpacks image collection zips into the app folder, reading either from the bundled "collection/"
 * assets or from a file path. PNG entries are copied as they are. Other entries, except the
 * collection label, are parsed as SVG, drawn onto one reused bitmap and saved as PNG with a .png
 * suffix. The zip is wrapped in SpecialCloseInputStream, whose close does nothing, so code that
 * closes the stream after an entry leaves the archive open until unzipStream ends. checkVersion
 * looks for leftover .svg files to start a data update.
 */
package com.obredex.wtfweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.obredex.control.SplashActivity;
import com.rennevia.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppDataManager {

    private static final String TAG = AppDataManager.class.getSimpleName();

    private static AppDataManager instance;
    private static final String DS_STORE_FILE = ".DS_STORE";
    private static final String MACOSX_FILE = "__MACOSX";
    public static final String DIR_NEUTRAL_COLLECTION = "Basic Collection";
    public static final String ASSET_NEUTRAL_COLLECTION = "Basic Collection.zip";
    public static final String ID_NEUTAL_COLLECTION = "obredex.wtf.basic.color";

    private static final String SVG_SUFFIX = ".svg";
    private static final String PNG_SUFFIX = ".png";

	private static final String COLLECTION_LABEL = "collection-label.svg";

    private Context context;
    protected int targetWidth;
    protected int targetHeight;


    private AppDataManager(Context context) {
		this.context = context;
		getDisplaySize();
    }

    public static final AppDataManager single() {
        if (instance == null) {
            instance = new AppDataManager(WtfWeatherApp.getContext());
        }
        return instance;
    }

    public void initAppData() {
        AppFolderManager.single().initAppFolder();
    }

	public void unzipAssetsAppData(String source) throws IOException {
		SpecialCloseInputStream zipStream = new SpecialCloseInputStream(new BufferedInputStream(context.getAssets().open("collection/"
				+ source)));
		unzipStream(zipStream);
	}

	public void removeZipFile(String zipToRemove) {
		Log.i(TAG, "Deleting zip file...");
		File file = new File(zipToRemove);
		boolean deleted = file.delete();
		if(deleted) {
			Log.i(TAG, "Delete successful");
		} else {
			Log.i(TAG, "Delete failed!");
		}

	}
	
	public void checkVersion(SplashActivity.VersionUpdateCallback callback){
		File app = AppFolderManager.single().getAppDir();
		// The folder name matches DIR_NEUTRAL_COLLECTION. list returns null when the folder is
		// absent, which counts as no update.
		String path = app.getPath() + File.separator + "Basic Collection";
		File f = new File(path);
		String[] filList = f.list();

		// Unzipping stores a rendered .png in place of each .svg entry, so an .svg file in this
		// folder is taken as data from the old layout.
		if (filList != null && filList.length != 0 && haveSvgFile(filList)) {
			Log.i(TAG, "Old Version detected... Update data..");
			VersionUpdater.getInnstance().updateDataFolder(callback);
		}
	}
	
	public boolean haveSvgFile(String[] filList){
		boolean result = false;
		
		for(String str : filList){
			// Stops at the first match; an empty list gives false.
			if(str.endsWith(".svg")){
		 		result = true;
		 		break;
		 	}
		}
		
		return result;
	}

	public void unzipStream(SpecialCloseInputStream zipStream) throws IOException {

		try {
			// One bitmap and canvas serve every entry, so each SVG is drawn into the same pixels
			// and the canvas is cleared after each save.
			Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			for (ZipEntry ze; (ze = zipStream.getNextEntry()) != null;) {

				File appDir = AppFolderManager.single().getAppDir();
				// The entry name is joined to the app folder path, so a name like "../x" would
				// resolve outside it and is skipped by the check below.
				File file = new File(appDir + File.separator + ze.getName());
				if (!isInsideDir(appDir, file)) {
					Log.w(TAG, "Skipping zip entry outside app folder: " + ze.getName());
					continue;
				}
				if (ze.isDirectory()) {
					file.mkdirs();
				} else {

					if (file.getName().equalsIgnoreCase(DS_STORE_FILE) || file.getPath().contains(MACOSX_FILE)) {
						// Entries named .DS_STORE or lying under __MACOSX are not written; any
						// existing file at that path is deleted instead.
						file.delete();
					} else {
						if (file.getName().endsWith(PNG_SUFFIX)) {
							OutputStream fos = new FileOutputStream(file);
							try {
								// Reading a ZipInputStream stops at the end of the current entry,
								// so only this entry's bytes reach the file.
								IOUtils.copy(zipStream, fos);
							} finally {
								IOUtils.closeQuietly(fos);
							}
						} else {
							//don't show collection label
							if(!COLLECTION_LABEL.equals(file.getName())){
								// Only the ".svg" suffix is replaced; the folders keep their names.
								File imageFile = new File(appDir + File.separator + ze.getName().replaceAll(Pattern.quote(SVG_SUFFIX) + "$", PNG_SUFFIX));
								// The output path differs from the entry name, so it is checked
								// again.
								if (!isInsideDir(appDir, imageFile)) {
									Log.w(TAG, "Skipping zip entry outside app folder: " + ze.getName());
									continue;
								}
								// Returns null when parsing fails; such an entry is skipped.
								Drawable drawable = getSvgDrawable(zipStream, targetWidth, targetHeight);
								if (drawable == null) {
									Log.w(TAG, "Skipping zip entry that is not SVG: " + ze.getName());
									continue;
								}
								OutputStream fos = new FileOutputStream(imageFile);
								try {
									// PictureDrawable scales the picture to its bounds, so every
									// SVG fills the whole bitmap whatever its own size.
									drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
									drawable.draw(canvas);
									bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
								} finally {
									// CLEAR mode resets all pixels to transparent so the next SVG
									// does not draw over this one; it runs even when writing
									// fails.
									canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR) ;
									IOUtils.closeQuietly(fos);
								}
							}

						}
					}
				}
			}
		} finally {
			if(zipStream != null) {
				try {
					// The real close is reached only here, after the last entry or on an
					// exception; a failure to close is ignored.
					zipStream.realyClose();
				} catch (IOException ioex) {
				}
			}
		}
	}


	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator is appended so a sibling such as "/base2" does not pass as inside "/base".
		// Canonical paths resolve "..", so "/base/../x" becomes "/x" and fails the test.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	public void unzipData(String source) throws IOException {

		SpecialCloseInputStream zipStream = new SpecialCloseInputStream(new BufferedInputStream(new FileInputStream(new File(source))));

		Log.i("AppDataManager", "Start Unzip: " + source);
		unzipStream(zipStream);

		Log.i("AppDataManager", "Ended Unzip: " + source);
		// The zip is removed only after unzipStream returns; an exception from it skips the
		// deletion.
		removeZipFile(source);
	}

	private PictureDrawable getSvgDrawable(InputStream inputStream, final int width, final int height) {
		PictureDrawable pictureDrawable = null;
		try {
			// Any exception from parsing is printed and gives a null result, which unzipStream
			// treats as an entry to skip.
			SVG svg = SVGParser.getSVGFromInputStream(inputStream);
			pictureDrawable = new PictureDrawable(svg.getPicture());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pictureDrawable;
	}

    private void getDisplaySize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)WtfWeatherApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		// Every rendered PNG is 600 by 800 pixels.
		targetWidth = 600;
		targetHeight = 800;
    }

	private static class SpecialCloseInputStream extends ZipInputStream {

		public SpecialCloseInputStream(InputStream is) {
			super(is);
		}

		@Override
		public void close() throws IOException {
			// Special close unzip stream only when method
			// realyClose is called
		}

		public void realyClose() throws IOException {
			super.close();
		}

	}


}
