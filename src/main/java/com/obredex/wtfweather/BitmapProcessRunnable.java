/*
 * Merges layered clothing images into one dressed-model picture for each of four forecast slots,
 * saves each result, then signals that it is done. The constructor fixes the canvas size. run
 * first copies the collection label into the images folder. Then, for each slot, it reads the
 * chosen model from preferences, builds that model's ordered list of PNG layer paths from the
 * forecast, draws the layers onto a new bitmap and hands the bitmap to WeatherModel. Subclasses
 * supply onBitmapMerged, which run calls once after every slot is written and the AQuery bitmap
 * cache is cleared.
 */
package com.obredex.wtfweather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.androidquery.callback.BitmapAjaxCallback;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Forecast;
import com.obredex.objects.ServerForecastResponse;
import com.rennevia.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BitmapProcessRunnable extends AsyncRunnable {

    private static final String TAG = BitmapProcessRunnable.class.getSimpleName();
    /**
     * Forecast slot constants, used both as indices into the response list and as the slot id
     * passed when a merged image is written.
     */
    private int[] FORECASTS = {Forecast.NOW, Forecast.TONIGHT, Forecast.TOMORROW, Forecast.DAY_AFTER};
    /**
     * Must hold an entry at every index named in FORECASTS, or run fails with an index error.
     */
    private List<ServerForecastResponse> forecast;
    /**
     * Folder of one collection; it holds the Gal and Guy layer folders and collection-label.png.
     */
    private String collectionPath;
    protected int targetWidth;
    protected int targetHeight;
    private static final String SVG = ".svg";
    private static final String PNG = ".png";

    public BitmapProcessRunnable(List<ServerForecastResponse> forecast, String collectionPath) {
        this.forecast = forecast;
        this.collectionPath = collectionPath;
        getDisplaySize();
    }

    @Override
    @SuppressLint({"UseSparseArrays", "NewApi"})
    public void run() {
        setLabelFile();
        for (int i = 0; i < FORECASTS.length; i++) {
            Forecast curForecast = forecast.get(FORECASTS[i]).forecast;
            SharedPreferences preferences = WtfWeatherApp.getContext()
                    .getSharedPreferences(C.PREFS_WEATHER_MODEL, Context.MODE_PRIVATE);
            // The default 0 matches neither GUY nor GAL, so with no saved choice the map stays
            // empty and nothing is written for this slot.
            int currentModel = preferences.getInt(C.PREFS_KEY_CURRENT_MODEL, 0);

            // Holds at most one entry, keyed by the selected model.
            Map<Integer, List<String>> paths = new HashMap<Integer, List<String>>();
            switch (currentModel) {
                case C.GAL:
                    paths.put(C.GAL, getPathsForGal(curForecast));
                    break;
                case C.GUY:
                    paths.put(C.GUY, getPathsForGuy(curForecast));
                    break;
            }

            // Every layer is drawn at the origin without scaling, so a larger layer is cropped to
            // 600 by 800 and a smaller one covers only the top-left area.
            Bitmap mergedImg = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Bitmap sampled = null;
            Canvas canvas = new Canvas(mergedImg);

            BitmapFactory.Options options = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                options.inBitmap = sampled;
            }
            options.outHeight = targetHeight;
            options.outWidth = targetWidth;

            // Layers are drawn in list order, so the bare model goes down first and the clothing
            // images img1 to img5 are stacked on top of it.
            for (Integer key : paths.keySet()) {
                for (String path : paths.get(key)) {
                    Log.d(TAG, path);
                    // A layer file that does not exist is skipped, with only the debug log above
                    // as a trace.
                    if (new File(path.replace(SVG, PNG)).exists()) {
                        sampled = BitmapFactory.decodeFile(path.replace(SVG, PNG), options);
                        // If decoding with the shared options returns null, the file is decoded
                        // again with default options, then drawn and recycled at once.
                        if (sampled == null) {
                            Log.i(TAG, "Bitmap not reused");
                            sampled =
                                    BitmapFactory.decodeFile(path.replace(SVG, PNG));

                            if (sampled != null) {
                                canvas.drawBitmap(sampled, 0, 0, null);
                                sampled.recycle();
                                sampled = null;
                            }
                        } else {
                            canvas.drawBitmap(sampled, 0, 0, null);
                        }
                    }
                }

                if (sampled != null) {
                    sampled.recycle();
                    sampled = null;
                }

                // Any key other than C.GUY is written as C.GAL.
                int modelId = key == C.GUY ? C.GUY : C.GAL;
                WeatherModel.single().writeDressedModelToFile(mergedImg, FORECASTS[i], modelId);
                // Clearing the canvas after the write lets the next key start from a fully
                // transparent image.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            mergedImg.recycle();
        }
        // Runs after all slots are written, so later loads through the AQuery cache read the new
        // files.
        BitmapAjaxCallback.clearCache();
        onBitmapMerged();
    }

    /**
     * Reads the display metrics, but the target size is always set to a fixed 600 by 800.
     */
    private void getDisplaySize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) WtfWeatherApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        this.targetWidth = 600;
        this.targetHeight = 800;
    }

    /**
     * Decodes only the bounds, so outWidth and outHeight carry the image size without loading
     * pixels; returns null when the file does not exist.
     */
    private static BitmapFactory.Options imageSize(String path) {
        File imageFile = new File(path);
        if (!imageFile.exists()) {
            return null;
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    /**
     * Takes the smaller of the two per-axis factors, so neither axis is reduced below its target.
     */
    private static int sampleSize(int sourseWidth, int sourceHeight, int targetWidth, int targetHeight) {
        int swidth = sampleSize(sourseWidth, targetWidth);
        int sheight = sampleSize(sourceHeight, targetHeight);
        return Math.min(swidth, sheight);
    }

    /**
     * Halves the source and doubles the factor while the source is at least twice the target, at
     * most ten times. For example, source 2400 and target 600 go 2400 to 1200 with factor 2, then
     * 1200 to 600 with factor 4, then stop because 600 is below 1200, returning 4.
     */
    private static int sampleSize(int source, int target) {
        int result = 1;
        for (int i = 0; i < 10; i++) {          // max out at 1/1024th of the image
            if (source >= (target << 1)) {
                source = source >> 1;
                result = result << 1;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Builds the female model's paths. The base gal-model.png comes first, then each non-null
     * field from img1_f to img5_f in order, cleaned by AppFolderManager and given a .png suffix.
     * For example, two non-null fields give three paths.
     */
    private List<String> getPathsForGal(Forecast forecast) {
        List<String> paths = new ArrayList<String>();
        String path = collectionPath + File.separator + "Gal" + File.separator;
        paths.add(path + "gal-model" + PNG);
        if (forecast.img1_f != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img1_f) + PNG);
        }
        if (forecast.img2_f != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img2_f) + PNG);
        }
        if (forecast.img3_f != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img3_f) + PNG);
        }
        if (forecast.img4_f != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img4_f) + PNG);
        }
        if (forecast.img5_f != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img5_f) + PNG);
        }
        return paths;
    }

    /**
     * Works like getPathsForGal but uses the Guy folder, the guy-model base image and the img1_m
     * to img5_m fields.
     */
    private List<String> getPathsForGuy(Forecast forecast) {
        List<String> paths = new ArrayList<String>();
        String path = this.collectionPath + File.separator + "Guy" + File.separator;
        Log.d(TAG, path);
        paths.add(path + "guy-model" + PNG);
        if (forecast.img1_m != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img1_m) + PNG);
        }
        if (forecast.img2_m != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img2_m) + PNG);
        }
        if (forecast.img3_m != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img3_m) + PNG);
        }
        if (forecast.img4_m != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img4_m) + PNG);
        }
        if (forecast.img5_m != null) {
            paths.add(path + AppFolderManager.single().getCleanFileName(forecast.img5_m) + PNG);
        }
        return paths;
    }

    /**
     * Copies the collection label PNG into the app's images folder. A missing source or a copy
     * error is only logged, so merging still goes ahead.
     */
    private void setLabelFile() {
        String input = collectionPath + File.separator + "collection-label.png";
        String output = AppFolderManager.single().getImagesDir() + File.separator + "collection-label.png";
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(output)) {
            IOUtils.copy(in, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Called on the thread running run, once all four slots have been processed.
     */
    public abstract void onBitmapMerged();

    /**
     * A plain width and height holder with a copy constructor.
     */
    private static class Size {
        public int width;
        public int height;

        private Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        private Size(Size sz) {
            width = sz.width;
            height = sz.height;
        }
    }
}
