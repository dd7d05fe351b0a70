// In-memory cache of downloaded images (device and poster images) by URL; holds up to an eighth
// of the app's memory and drops the least recently used first.
package tv.belsario.sdkutils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    public static synchronized ImageCache getInstance() {
        if (null == sInstance) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    private ImageCache() {
        final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(maxMemoryKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Null key or bitmap are ignored.
     */
    public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
        if (null != url && null != bitmap) {
            mMemoryCache.put(url, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return (null != url) ? mMemoryCache.get(url) : null;
    }
}
