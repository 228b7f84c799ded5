package com.nearme.gamecenter.open.core.util;

import android.os.Environment;

public class FileUtil {

    /**
     * The file name at the end of a path or url, e.g. "a.apk" for "http://host/d/a.apk".
     */
    public static String getFileNameFormPath(String path) {
        // With no slash the whole string comes back, and a path ending in a slash gives "". A null
        // path throws.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isSDCardUnmounted() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
