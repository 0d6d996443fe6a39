// Replacement for the video proxy cache's file helpers.
package com.jeffmony.videocache.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    public static File getVideoFileDir(Context context) { return new File(context.getCacheDir(), "video-cache"); }

    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteFile(child);
        file.delete();
    }
}
