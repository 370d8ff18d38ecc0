/*
 * Decodes album art from URLs and keeps each bitmap for the life of the process, with no eviction.
 * A miss returns null and queues one background load. mLoading lets only the first caller for a
 * URL start a load until that load ends. The single thread runs loads one after another, and a
 * later call picks up the result.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the album art decoded from each URL. An image that isn't held yet is loaded in the
 * background, so a later call returns it.
 */
public class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new ConcurrentHashMap<>();
    private final Set<String> mLoading = ConcurrentHashMap.newKeySet();
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String url) {
        Bitmap image = mBigImages.get(url);
        if (image == null && mLoading.add(url)) {
            // Runs on the loader thread, so the bitmap appears in mBigImages some time after this
            // call returns null.
            mLoader.execute(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    // An undecodable stream stores nothing, so, like an IO error, the next call
                    // tries again.
                    if (loaded != null) {
                        mBigImages.put(url, loaded);
                    }
                } catch (IOException e) {
                    // Not held, so the next call tries again
                } finally {
                    // Cleared in finally so a failed load does not block later attempts for this
                    // URL.
                    mLoading.remove(url);
                }
            });
        }
        return image;
    }
}
