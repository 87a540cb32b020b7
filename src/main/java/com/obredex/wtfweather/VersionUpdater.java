/*
 * Converts the SVG artwork in every unpacked collection folder into PNG files and reports progress
 * to the splash screen callback. One instance owns a 600 by 800 bitmap and canvas that are reused
 * for every conversion. Each SVG is drawn stretched to that bitmap and written as a PNG beside its
 * source, and the canvas is cleared before the next file. updateDataFolder is the entry point: it
 * counts the collections, walks the app folder recursively, then removes the zips folder.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class VersionUpdater {

    private static final String TAG = VersionUpdater.class.getName();
    private static final String MACOSX_FILE = "__MACOSX";
    private static final String DS_STORE_FILE = ".DS_STORE";
    private static final String SVG_SUFFIX = ".svg";
    private static final String PNG_SUFFIX = ".png";
    private static final String COLLECTION_LABEL_SVG = "collection-label.svg";
    private static final String COLLECTION_LABEL_PNG = "collection-label.png";

    private static VersionUpdater instance;

    private int targetWidth;
    private int targetHeight;

    private ArrayList<String> collectionNames;
    private SplashActivity.VersionUpdateCallback callback;

    /**
     * Shared render target for every file, so conversions on this instance have to run one at a
     * time.
     */
    private final Bitmap mergedImg;
    private final Canvas canvas;

    private VersionUpdater() {
        // Must run before the bitmap is created, because the bitmap size comes from targetWidth
        // and targetHeight.
        initDeviceInfo();
        this.mergedImg = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(mergedImg);
    }

    public static VersionUpdater getInnstance() {
        if (instance == null) {
            instance = new VersionUpdater();
        }
        return instance;
    }

    private void initDeviceInfo() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) WtfWeatherApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        this.targetWidth = 600;
        this.targetHeight = 800;
    }

    /**
     * The Mac metadata folder, the zips folder and the Current clothing folder are not counted as
     * collections. The count reaches the callback before any conversion starts. A file that fails
     * to open during the walk is logged and ends the update before the zips folder is removed.
     */
    public void updateDataFolder(SplashActivity.VersionUpdateCallback callback) {
        try {
            String[] collections = new File(AppFolderManager.single().getAppDir().getPath()).list();
            this.collectionNames = new ArrayList<String>();
            for (String collName : collections) {
                if (!collName.equals(MACOSX_FILE) && !collName.equals(AppFolderManager.single().getZipsDir().getName())
                        && !collName.equals("Current clothing")) {
                    collectionNames.add(collName);
                }
            }
            this.callback = callback;
            this.callback.OnCollectionCountRecieved(collectionNames.size());
            convertAllSvgToPng(AppFolderManager.single().getAppDir());
            File zips = AppFolderManager.single().getZipsDir();
            if (zips != null) {
                zips.delete();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Problems while converting...");
        }
    }

    /**
     * Returns true when the name matches one of the counted top-level collections; used only to
     * report which collection is being converted.
     */
    private boolean isThisCollectionConverted(String s) {
        for (String collection : collectionNames) {
            if (collection.equals(s)) return true;
        }
        return false;
    }

    private void convertAllSvgToPng(File file) throws FileNotFoundException {
        {
            if (file.isDirectory()) {
                if (isThisCollectionConverted(file.getName())) {
                    callback.nowConverting(file.getName());
                }
                // The child list is taken before converting, so PNGs written into this folder
                // during the loop are not visited again.
                File[] subFiles = file.listFiles();
                if (subFiles == null || subFiles.length == 0) return;
                for (File f : subFiles) {
                    // Mac metadata files and folders and the SVG collection label are deleted
                    // instead of converted.
                    if (f.getName().equalsIgnoreCase(DS_STORE_FILE) || f.getPath().contains(MACOSX_FILE)
                            || COLLECTION_LABEL_SVG.equals(f.getName())) {
                        AppFolderManager.deleteRecursively(f);
                    } else {
                        // The collection label PNG is neither converted nor deleted.
                        if (!COLLECTION_LABEL_PNG.equals(f.getName())) {
                            convertAllSvgToPng(f);
                        }
                    }
                }
            } else {
                // If the SVG cannot be parsed, the drawable is null, so the SVG file is kept and
                // no PNG is written.
                if (file.getName().endsWith(SVG_SUFFIX)) {
                    InputStream stream = new FileInputStream(file);
                    Drawable svgDrawable = getSvgDrawable(stream, targetWidth, targetHeight);
                    if (svgDrawable != null) {
                        // The output path swaps .svg for .png in the full path, so a file
                        // shirt.svg becomes shirt.png in the same folder.
                        File outputFilePng = new File(file.getPath().replace(SVG_SUFFIX, PNG_SUFFIX));
                        OutputStream os = new FileOutputStream(outputFilePng);
                        svgDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        svgDrawable.draw(canvas);
                        // write the compressed bitmap to the output stream.
                        mergedImg.compress(Bitmap.CompressFormat.PNG, 90, os);
                        // Clearing to transparent keeps the next SVG from being drawn over this
                        // one's pixels.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        IOUtils.closeQuietly(os);
                        file.delete();
                    }
                } else {
                    // Any regular file not ending in .svg is deleted, including PNGs that were
                    // there before this pass.
                    file.delete();
                }
            }
        }
    }

    /**
     * Parses the whole stream into an SVG picture. Any exception is printed and null is returned,
     * and the stream is closed in every case.
     */
    private PictureDrawable getSvgDrawable(InputStream stream, int targetWidth, int targetHeight) {
        PictureDrawable pd = null;
        try {
            SVG svg = SVGParser.getSVGFromInputStream(stream, 0, 0);
            pd = new PictureDrawable(svg.getPicture());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(stream);
        }
        return pd;
    }
}
