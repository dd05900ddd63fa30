/*
 * Holds one process-wide bitmap cache keyed by string and creates it the first time it is asked
 * for.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    public static volatile LruCache<String, Bitmap> cache;

    /**
     * Double-checked locking on the volatile field creates the cache only once, even under
     * concurrent calls, and the context is read only on that first call. sizeOf returns byte
     * counts, so the memory limit is measured in bytes.
     */
    public static LruCache<String, Bitmap> getCache(Context context) {
        if (cache == null) {
            synchronized (BitmapCache.class) {
                if (cache == null) {
                    cache = new LruCache<String, Bitmap>(DeviceInfo.getAppMemoryLimit(context)) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                            return value.getByteCount();
                        }
                    };
                }
            }
        }
        return cache;
    }
}
