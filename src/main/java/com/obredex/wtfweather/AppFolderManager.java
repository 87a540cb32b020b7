/*
 * Picks and creates the app's data folder. When external storage is mounted, the path follows the
 * SD card pattern; otherwise it follows the internal data pattern, and each is filled with the
 * package name. Helpers build the "Current clothing" and "Zipped clothing" subfolders, list and
 * filter files, and work out by name which zips have no unpacked folder yet. Callers go through
 * the single instance, which sets up its folder on first access.
 */
package com.obredex.wtfweather;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppFolderManager {

    private static final String DEVICE_SD_APP_FOLDER_PATTERN = "/mnt/sdcard/Android/data/%s/";
    private static final String DEVICE_APP_FOLDER_PATTERN = "/data/data/%s/";
    private static final String ZIP_EXT = ".zip";
    public static final String CURRENT_CLOTHING_NAME = "Current clothing";

    private static AppFolderManager instance;
    private Context context;
    private boolean isInitialized = false;
    private String appFolderPath;

    private AppFolderManager(Context context) {
        this.context = context;
    }

    public static AppFolderManager single() {
        if (instance == null){
            instance = new AppFolderManager(WtfWeatherApp.getContext());
            // The folder is set up before the instance is returned, so getAppDir has a path on
            // first use.
            instance.initAppFolder();
        }
        return instance;
    }

    public void initAppFolder(){
        if (!isInitialized){
            boolean isMounted = isStorageReady();

            String packName = getPackageName(context);
            if (isMounted) {
                // A package named p gives "/mnt/sdcard/Android/data/p/" here.
                appFolderPath = String.format(DEVICE_SD_APP_FOLDER_PATTERN, packName);
            } else {
                appFolderPath = String.format(DEVICE_APP_FOLDER_PATTERN, packName);
            }
            createFolderIfNotExist(appFolderPath);
        }
    }

    public File getAppDir() {
        return new File(appFolderPath);
    }

    public String removeUnderscoreSymbols(String folderName) {
        String title= null;
        // "rain_coat" gives "rain coat". "a__b" keeps an empty part and gives "a  b" with two
        // spaces. A name made only of underscores splits into no parts and returns null.
        String[] splitted = folderName.split("_");
        for(int i = 0; i < splitted.length; i++) {
            if(i == 0) {
                title = splitted[i];
            } else {
                title += splitted[i];
            }
            if(i != splitted.length - 1) {
                title += " ";
            }
        }
        return title;
    }



    public String getAppDirPath() {
        if(appFolderPath == null){
            initAppFolder();
        }
        return appFolderPath;
    }

    public File getImagesDir() {
        if (getAppDir() == null){
            initAppFolder();
        }

        // The result of mkdirs is not checked, so a folder that cannot be made still comes back as
        // a File.
        File imagesDirFile = new File(appFolderPath + File.separator + CURRENT_CLOTHING_NAME);
        if (!imagesDirFile.exists()){
            imagesDirFile.mkdirs();
        }
        return imagesDirFile;
    }


    public File getZipsDir() {
        if (getAppDir() == null){
            initAppFolder();
        }

        File zipsDirFile = new File(appFolderPath + File.separator + "Zipped clothing");
        if (!zipsDirFile.exists()){
            zipsDirFile.mkdirs();
        }
        return zipsDirFile;
    }

    private static boolean isStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static void createFolderIfNotExist(final String path) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteRecursively(File file) {
        // listFiles gives null for a plain file, which is then deleted directly. A folder's
        // contents go first, because a folder must be empty to be deleted. Failed deletions are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static String getPackageName(Context ctx) {
        return ctx.getApplicationContext().getPackageName();
    }

    public File[] getFilesInDir(File dir) {
        File[] filesList= null;
        // Returns null when dir is not a folder; getZipFiles and getDirs accept that null and give
        // an empty list.
        if(dir.isDirectory()) {
            filesList = dir.listFiles();
        }
        return filesList;
    }

    public String getNameFromUrl(String url) {
        // "a/b/pack.zip" gives "pack.zip". split drops trailing empty parts, so "a/b/" gives "b".
        String[] urlArray = url.split("\\/");
        return urlArray[urlArray.length - 1];
    }

    public List<File> getZipFiles(File[] filesList) {
        List<File> zipFiles = new ArrayList<File>();
        if(filesList != null) {
            for(File file : filesList) {
                if(file.getName().endsWith(ZIP_EXT)) {
                    zipFiles.add(file);
                }
            }
        }
        return zipFiles;
    }

    public String getCurrentClothingPath() {
        return getAppDirPath() + File.separator + AppFolderManager.CURRENT_CLOTHING_NAME;
    }

    public List<File> getDirs(File[] filesList) {
        List<File> dirFiles = new ArrayList<File>();
        if(filesList != null) {
            for(File file : filesList) {
                if(file.isDirectory()) {
                    dirFiles.add(file);
                }
            }
        }
        return dirFiles;
    }

    public String getCleanFileName(String fileName) {
        // Keeps the text before the first dot: "pack.v2.zip" gives "pack", and ".zip" gives an
        // empty string.
        return fileName.split("\\.")[0];
    }

    public List<String> getUnzippedPaths(List<File> zipFiles, List<File> dirFiles, String currClothingPath) {

        List<String> zipPaths = new ArrayList<String>();

        for(int i = 0; i < zipFiles.size(); i++) {
            String zipName = zipFiles.get(i).getName();
            String zipCleanName = getCleanFileName(zipName);
            // The path is joined with no separator, so currClothingPath must end with one to match
            // a listed folder; File equality compares path strings. For example, "summer.zip" is
            // left out when dirFiles holds ".../summer".
            if(!dirFiles.contains(new File(currClothingPath + zipCleanName))) {
                zipPaths.add(zipFiles.get(i).getAbsolutePath());
            }
        }
        return zipPaths;
    }

}
