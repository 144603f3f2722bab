package com.torbetec.android.basis.peak.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.torbetec.android.basis.peak.Global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BasisFileUtil {

    /**
     * Rated selfies are named "<name>_<rating>.jpg", rating 1 to 8.
     */
    private static final String RATED_NAME_PATTERN = ".*_[1-8]\\.jpg";

    /**
     * Thrown when there is no storage space, or no storage, for a new image.
     */
    public static class OutOfSpaceException extends IOException {
        public OutOfSpaceException(String message) {
            super(message);
        }
    }

    /**
     * A sub-directory of the public Pictures directory, created first when create is true.
     */
    public static File getPicturesSubDir(String name, boolean create) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getSelfieDirectory(Context context) {
        return getPicturesSubDir("Selfie", true);
    }

    /**
     * A sub-directory of the app's cache directory, created if needed.
     */
    public static File getCacheSubDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * A new, not yet existing JPEG file in the public Pictures directory, named after the current
     * time, e.g. "IMG_1443690000000.jpg".
     */
    public static File createImageFile() throws OutOfSpaceException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new OutOfSpaceException("external storage is not available");
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        if (dir.getUsableSpace() < 1000 * 1024) {
            throw new OutOfSpaceException("no space left to store image");
        }
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * The file names of the rated selfies in the selfie directory, newest first. Empty when there
     * are none.
     */
    public static List<String> getSelfiePaths() {
        List<String> names = new ArrayList<>();
        File[] files = getPicturesSubDir("Selfie", false).listFiles();
        if (files == null) {
            return names;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
            }
        });
        for (File file : files) {
            if (file.isFile() && file.getName().matches(RATED_NAME_PATTERN)) {
                names.add(file.getName());
            }
        }
        return names;
    }

    /**
     * The rating N of a selfie named "<name>_N.jpg".
     */
    public static int parseSampleSize(String name) {
        return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf(".jpg")));
    }

    /**
     * The rating N of a selfie at the path ".../<name>_N.jpg".
     */
    public static int getRatingFromString(String path) {
        return parseSampleSize(new File(path).getName());
    }

    /**
     * Makes the rated images known to the media store, so galleries show them.
     */
    public static void processRankedImages(File[] files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(Global.INSTANCE.appContext(), paths, null, null);
    }
}
