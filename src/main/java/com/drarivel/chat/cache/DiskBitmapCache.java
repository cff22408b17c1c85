/*
 * Keeps bitmaps as PNG entries in a DiskLruCache capped at 10 MB, in a meet_bitmap folder under
 * the external cache when it is mounted and otherwise under the internal cache. Keys are
 * MD5-hashed to lowercase hex, so any string maps to a fixed-length entry name. If opening fails,
 * diskCache stays null: getBitmap returns null and putBitmap does nothing. IO errors are printed
 * and swallowed, so callers never receive them.
 */
package com.drarivel.chat.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DiskBitmapCache {

    private static DiskBitmapCache instance;
    /**
     * Stays null for this object's whole life if DiskLruCache.open throws.
     */
    private DiskLruCache diskCache = null;

    private DiskBitmapCache(Context context) {
        try {
            File diskCacheDir = getCacheDir(context, "meet_bitmap");
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
            // The size cap is 10 * 1024 * 1024 = 10,485,760 bytes. Each entry holds one value,
            // index 0, which both get and put use. DiskLruCache discards stored entries when the
            // version passed differs from the one it recorded.
            diskCache = DiskLruCache.open(diskCacheDir, getAppVersion(context), 1, 10 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns 1; the context is not read.
     */
    private int getAppVersion(Context context) {
        return 1;
    }

    /**
     * The external cache is used only when storage reports MEDIA_MOUNTED and getExternalCacheDir
     * is non-null. Example: a cache path ending in /cache yields /cache/meet_bitmap.
     */
    private File getCacheDir(Context context, String uniqueName) {
        String cachePath;
        File cacheFile;
        if (isExternalStorageMounted() && context.getExternalCacheDir() != null) {
            cacheFile = context.getExternalCacheDir();
        } else {
            cacheFile = context.getCacheDir();
        }
        cachePath = cacheFile.getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Masking with 0xFF treats each byte as unsigned, and single-digit results get a leading zero.
     * Byte 10 gives "a", written as "0a"; byte -1 gives "ff". A 16-byte MD5 digest becomes 32
     * characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                buffer.append('0');
            }
            buffer.append(hex);
        }
        return buffer.toString();
    }

    private boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return storageState.equals(Environment.MEDIA_MOUNTED);
    }

    public static DiskBitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new DiskBitmapCache(context);
        }
        return instance;
    }

    /**
     * Without MD5 it falls back to the decimal hashCode, which can be negative, such as "-42".
     * Unlike the hex form, that key's length varies.
     */
    private String hashKey(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = toHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * Returns null when there is no entry or when decodeStream cannot decode the stored data. The
     * snapshot is closed in finally on every path after get returns one.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        // A cache that failed to open holds nothing.
        if (diskCache == null) {
            return null;
        }
        try {
            String hashKey = hashKey(key);
            snapshot = diskCache.get(hashKey);
            if (snapshot != null) {
                bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return bitmap;
    }

    /**
     * bitmap must be non-null. edit returns null while the same key is already being edited, and
     * then nothing is written. The entry is committed only if compress reports success; otherwise
     * it is aborted so no partial file is kept. PNG is lossless, so the quality of 100 does not
     * change the output.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        OutputStream out = null;
        if (diskCache == null) {
            return;
        }

        try {
            String hashKey = hashKey(key);
            editor = diskCache.edit(hashKey);
            if (editor != null) {
                out = editor.newOutputStream(0);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
            diskCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
