/*
 * Keeps one shared loader. load first looks in an LRU cache keyed by target size and asset path.
 * On a miss, it returns null and queues a job on a two-thread pool. The job decodes the asset with
 * a power-of-two sample size, caches the result and posts it to the target through a main-looper
 * Handler. Thumbnail and full-picture sizes are fixed from the display metrics when the loader is
 * created.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the gallery's pictures from the assets, scaled down for the screen, and keeps them in
 * a memory cache. A picture not cached yet is decoded in the background and handed to its
 * ThumbnailTarget on the main thread. One instance serves the whole app.
 */
public class ImageLoader {

    /**
     * Created once and reused, so the cache and thread pool live as long as the process.
     */
    private static ImageLoader instance;

    private final AssetManager assets;
    private final Resources resources;
    private final int thumbnailSize;
    private final int pictureSize;
    /**
     * Sized and measured in kilobytes; the constructor and sizeOf must keep to the same unit.
     */
    private final LruCache<String, BitmapDrawable> cache;
    /**
     * At most two decodes run at once, and further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized, so two threads racing on the first call still create only one loader.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the long-lived singleton does not hold an
            // activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    private ImageLoader(Context context) {
        assets = context.getAssets();
        resources = context.getResources();
        // Thumbnails need no more than a third of the shorter side (the grid's widest cell), full
        // pictures no more than the longer side.
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // On a 1080×1920 screen, thumbnailSize is 360 and pictureSize is 1920.
        thumbnailSize = Math.min(metrics.widthPixels, metrics.heightPixels) / 3;
        pictureSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // A 360×360 ARGB_8888 bitmap takes 518400 bytes, which counts as 506 KB.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * Returns the cached thumbnail of the asset, or null after starting to decode it; the
     * target then gets it on the main thread.
     */
    public BitmapDrawable loadThumbnail(String assetPath, ThumbnailTarget target) {
        return load(assetPath, thumbnailSize, target);
    }

    /**
     * As loadThumbnail, for the picture scaled to the screen.
     */
    public BitmapDrawable loadPicture(String assetPath, ThumbnailTarget target) {
        return load(assetPath, pictureSize, target);
    }

    private BitmapDrawable load(final String assetPath, final int maxSize, final ThumbnailTarget target) {
        // The size is part of the key, so the thumbnail and the full picture of one asset are
        // cached separately.
        final String key = maxSize + ":" + assetPath;
        BitmapDrawable cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // Requests in progress are not tracked, so a second call for the same key before the first
        // decode finishes starts another decode.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(assetPath, maxSize);
                // On a failed decode, the target is never called and nothing is cached.
                if (bitmap == null) {
                    return;
                }
                final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                // LruCache is synchronized internally, so putting from a pool thread while the
                // main thread reads is allowed.
                cache.put(key, drawable);
                // The callback is posted to the main looper, so the target can touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onLoaded(drawable);
                    }
                });
            }
        });
        // Null tells the caller that the picture will arrive later through the target.
        return null;
    }

    /**
     * Reads the picture's size first, then decodes it at the largest power-of-two reduction that
     * keeps both sides at least maxSize (or the whole picture when it is smaller).
     */
    private Bitmap decode(String assetPath, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            InputStream in = assets.open(assetPath);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            // For a 4000×3000 asset with maxSize 360: halving gives 2000×1500, then 1000×750, then
            // 500×375, and 250 falls below 360, so sampleSize is 8.
            while (options.outWidth / (sampleSize * 2) >= maxSize
                    && options.outHeight / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }

            // Fresh options clear inJustDecodeBounds, so this second pass returns a real bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = assets.open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            // A missing or unreadable asset gives null, which load treats as nothing to deliver.
            return null;
        }
    }
}
