/*
 * Maps URLs to files in one cache directory, picked at construction: a folder on mounted external
 * storage, otherwise the app's internal cache directory, created if absent.
 */
package com.dorritec.polnav.mobile.util.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ImageFileCache {
    private final File cacheDir;

    public ImageFileCache(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(), "TTImages_cache");
        else
            cacheDir = context.getCacheDir();

        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }

    public File getFile(String url) {
        // The name is the URL's decimal hash, so URLs with equal hashes share one file; a negative
        // hash gives a name like "-42".
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;
    }
}
