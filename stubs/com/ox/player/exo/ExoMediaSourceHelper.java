// Replacement for the player's media source helper: its cache folder.
package com.ox.player.exo;

import android.content.Context;

import com.jeffmony.videocache.utils.StorageUtils;

import java.io.File;

public class ExoMediaSourceHelper {
    private final File cacheDir;

    private ExoMediaSourceHelper(Context context) { cacheDir = new File(context.getCacheDir(), "exo-cache"); }

    public static ExoMediaSourceHelper getInstance(Context context) { return new ExoMediaSourceHelper(context); }

    public void clearCache() { StorageUtils.deleteFile(cacheDir); }
}
