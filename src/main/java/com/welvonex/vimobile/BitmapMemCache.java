/*
 * Holds decoded bitmaps in an LRU cache capped at one eighth of the app's memory class, with each
 * entry weighed by its byte count. For example, a memory class of 64 MB gives 8 MB, 8388608 bytes.
 */
package com.welvonex.vimobile;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemCache {
    private final LruCache<String, Bitmap> mMemoryCache;

    public BitmapMemCache(Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();
        final int cacheSize = 1024 * 1024 * memClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public synchronized void save(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key; a later save with the same key does not
        // replace it.
        if(mMemoryCache.get(key) == null)
            mMemoryCache.put(key, bitmap);
    }

    public synchronized Bitmap get(String key) {
        return mMemoryCache.get(key);
    }
}
