/*
 * Maps each key to a file named by the decimal hashCode of the key, inside an "addresses" folder
 * that the constructor creates. getFile only builds the File; it neither creates nor reads it.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;

import java.io.File;

/**
 * Files under the app's cache folder, one per key, named by the key's hash.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "addresses");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public File getFile(String key) {
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }
}
