package com.jalrafen.audiobible.storage;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.jalrafen.audiobible.app.BibleApplication;

/**
 * The app's images are loaded and cached by Glide (FSImageView, the TV presenters and screens);
 * this empties Glide's memory and disk caches.
 */
public final class FSImageCache {

    /**
     * Only the static method is used; no instances.
     */
    private FSImageCache() {
    }

    /**
     * Glide clears its memory cache only on the main thread and its disk cache only off it, so
     * each part is run on the thread it needs, from whatever thread this is called on.
     */
    public static void removeAllCachedImages() {
        final Glide glide = Glide.get(BibleApplication.getContext());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            glide.clearMemory();
            // Nothing waits for this thread, so images may still be on disk when the method
            // returns.
            new Thread(glide::clearDiskCache, "FSImageCache.clearDiskCache").start();
        } else {
            // Posted, so the memory clear runs after this call returns.
            new Handler(Looper.getMainLooper()).post(glide::clearMemory);
            glide.clearDiskCache();
        }
    }
}
