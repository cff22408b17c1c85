/*
 * Process-wide bitmap cache that forwards every get and put to the disk cache, which it opens once
 * with the application context.
 */
package com.drarivel.chat.cache;

import android.graphics.Bitmap;

import com.drarivel.chat.MeetCherryApp;

public class BitmapCache {

    public volatile static BitmapCache instance;
    private DiskBitmapCache diskCache;

    private BitmapCache() {
        diskCache = DiskBitmapCache.getInstance(MeetCherryApp.getAppContext());
    }

    /**
     * Double-checked locking on the volatile field means concurrent first calls construct only one
     * BitmapCache.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return diskCache.getBitmap(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        diskCache.putBitmap(key, bitmap);
    }
}
