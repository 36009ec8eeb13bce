package com.privonix.touch.android.utils.image.imageLoader;

import androidx.collection.LruCache;

import com.privonix.touch.android.utils.image.BitmapDecodeResult;
import com.privonix.touch.android.utils.image.ImageUtils;

/**
 * LRU cache of decoded bitmaps keyed by URL, sized in bytes via sizeOf.
 */
class ImageRamCache extends LruCache<String, BitmapDecodeResult> {

    private static float AVAILABLE_MEMORY_THRESHOLD = 0.15f;

    /**
     * Target free heap: 15% of max heap, e.g. 38 MB of a 256 MB heap.
     */
    private final long availableMemoryThreshold = (long) (Runtime.getRuntime().maxMemory() * AVAILABLE_MEMORY_THRESHOLD);

    private ImageRamCache(int maxSize) {
        super(maxSize);
    }

    public static ImageRamCache createInstance() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Cache holds at most a twelfth of max heap, e.g. about 21 MB of 256 MB.
        int maxSize = (int) (maxMemory / 12);
        return new ImageRamCache(maxSize);
    }

    /**
     * checks if decoding the original image for the requested size would give
     * a bigger bitmap than the one held in @originalInsertedImage@
     *
     * @return true if it is bigger, else false
     */
    private boolean isBiggerImageAvailable(BitmapDecodeResult originalInsertedImage, int width, int height) {
        int originalSampleSize = ImageUtils.calculateSampleSize(
                originalInsertedImage.originalWidth, originalInsertedImage.originalHeight, width, height);
        // Size the original would decode to for this request, e.g. 4000x3000 with sample size 4
        // gives 1000x750.
        int insertedImageWidth = originalInsertedImage.originalWidth / originalSampleSize;
        int insertedImageHeight = originalInsertedImage.originalHeight / originalSampleSize;
        return insertedImageWidth > originalInsertedImage.bitmap.getWidth() && insertedImageHeight > originalInsertedImage.bitmap.getHeight();
    }

    private void trimToKeepMemoryThreshold() {
        Runtime runtime = Runtime.getRuntime();
        // Heap not yet claimed by the runtime; the cache is trimmed by whatever this falls short
        // of the target.
        long freeMemory = runtime.maxMemory() - runtime.totalMemory();
        long memoryNeeded = availableMemoryThreshold - freeMemory;
        if (memoryNeeded > 0) {
            int size = (int) (size() - (memoryNeeded));
            if (size < 0) {
                size = 0; // automatically empty the cache.
            }
            trimToSize(size);
        }
    }

    /**
     * Keeps the existing entry unless the new bitmap is larger in both dimensions, so a small
     * thumbnail never replaces a bigger copy.
     */
    synchronized void insert(String url, BitmapDecodeResult decodeResult) {
        trimToKeepMemoryThreshold();
        BitmapDecodeResult assignedResult = get(url);
        if (assignedResult == null) {
            put(url, decodeResult);
        } else {
            int newImageWidth = decodeResult.bitmap.getWidth();
            int newImageHeight = decodeResult.bitmap.getHeight();
            int assignedImageWidth = assignedResult.bitmap.getWidth();
            int assignedImageHeightt = assignedResult.bitmap.getHeight();
            if (newImageWidth > assignedImageWidth && newImageHeight > assignedImageHeightt) {
                put(url, decodeResult);
            }
        }
    }

    BitmapDecodeResult get(String source, int width, int height) {
        BitmapDecodeResult decodeResult;
        // only the lookup itself is synchronized with insert
        synchronized (this) {
            decodeResult = get(source);
        }
        if (decodeResult == null) {
            // NO return from the cache.
            return null;
        }
        // the cached bitmap is smaller than the requested size in both dimensions
        if (decodeResult.bitmap.getWidth() < width && decodeResult.bitmap.getHeight() < height) {
            // if a bigger bitmap could be decoded from the original, skip the cache and load it again.
            boolean isBiggerImageAvailable = isBiggerImageAvailable(decodeResult, width, height);
            if (isBiggerImageAvailable) {
                return null;
            }
        }
        return decodeResult;
    }

    /**
     * Returns null on a miss so the caller falls back to the network.
     */
    ResultPublisher getAsResultPublisher(String source, int width, int height, Request.Callback callback) {
        BitmapDecodeResult decodeResult = get(source, width, height);
        if (decodeResult == null) return null;
        return new ResultPublisher(callback, decodeResult);
    }

    @Override
    protected int sizeOf(String key, BitmapDecodeResult value) {
        return value.bitmap.getByteCount();
    }


}
