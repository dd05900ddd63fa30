package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    public static LruCache<String, Bitmap> cache;

    public static LruCache<String, Bitmap> getCache(Context context) {
        if (cache == null) {
            synchronized (BitmapCache.class) {
                cache = new LruCache<>(DeviceInfo.getAppMemoryLimit(context));
            }
        }
        return cache;
    }
}
