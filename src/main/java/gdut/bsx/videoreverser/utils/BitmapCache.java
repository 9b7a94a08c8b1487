/*
 * Keeps bitmaps in one process-wide LRU cache, created lazily through the holder idiom. Entries
 * are sized in bytes, so the eldest ones are evicted once the total passes an eighth of the heap
 * limit.
 */
package gdut.bsx.videoreverser.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // maxMemory is in bytes, so a 256 MB heap limit gives a 32 MB budget; sizeOf must report
        // bytes to match.
        final int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8); // 使用最大可用内存值的1/8作为缓存的大小
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return byteSize(key, value);
            }

            protected int byteSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount(); // 每行像素数乘以行数
            }
        };
    }

    private static class SingletonHolder {
        private static final BitmapCache INSTANCE = new BitmapCache();
    }

    public static BitmapCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void saveBitmap(String key, Bitmap bitmap) {
        // Removing first and then putting leaves the key as the most recently used entry.
        // cache.size() in the log is the summed byte count, not the number of entries.
        if (cache.get(key) != null) {
            cache.remove(key);
        }
        cache.put(key, bitmap);
        Logger.d("BitmapCache save + "+key+", total cached " + cache.size());
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }
}
