/*
 * Keeps one process-wide cache of album art keyed by URL and loads missing art through Glide. Each
 * entry holds a large bitmap and an icon-sized bitmap. getBigImage and getIconImage only look in
 * the cache, while fetch hands both bitmaps to a FetchListener: at once on a hit, or after the
 * download on a miss. fetch and the Glide callbacks share the set of URLs in flight, so one URL is
 * downloaded once at a time. A URL enters that set before its request starts and leaves it in both
 * the failure and the success callback.
 */
package com.alsano.podcasts.audioplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.utils.BitmapHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements a basic cache of album arts, with async loading using Glide. If the cache
 * is full, the least recently used bitmaps are evicted.
 *
 */
public final class AlbumArtCache {

  private static final String TAG = LogHelper.makeLogTag(AlbumArtCache.class);

  /**
   * Upper bound of the cache in bytes, 12,582,912; the constructor can lower it further.
   */
  private static final int MAX_ALBUM_ART_CACHE_SIZE = 12 * 1024 * 1024; // 12 MB
  private static final int MAX_ART_WIDTH = 896; // pixels
  private static final int MAX_ART_HEIGHT = 896; // pixels

  // Resolution reasonable for carrying around as an icon (generally in
  // notification bars, for example).
  private static final int MAX_ART_WIDTH_ICON = 128; // pixels
  private static final int MAX_ART_HEIGHT_ICON = 128; // pixels

  /**
   * Slot positions inside each two-element array that fetch stores; sizeOf and both getters read
   * these slots.
   */
  private static final int BIG_BITMAP_INDEX = 0;
  private static final int ICON_BITMAP_INDEX = 1;

  private final LruCache<String, Bitmap[]> mCache;
  private final Set<String> mUrlsInFetch;

  private static final AlbumArtCache sInstance = new AlbumArtCache();

  public static AlbumArtCache getInstance() {
    return sInstance;
  }

  /**
   * The limit is the smaller of the 12 MB cap and a quarter of the heap maximum; for example, a 32
   * MB heap gives 8,388,608 bytes, so the cap does not apply.
   */
  private AlbumArtCache() {
    // Holds no more than MAX_ALBUM_ART_CACHE_SIZE bytes, bounded by maxmemory/4 and
    // Integer.MAX_VALUE:
    int maxSize =
        Math.min(
            MAX_ALBUM_ART_CACHE_SIZE, (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4));

    mCache =
        new LruCache<String, Bitmap[]>(maxSize) {
          @Override
          protected int sizeOf(String key, Bitmap[] value) {
            // Weighing an entry as the bytes of both bitmaps makes the LruCache limit a byte
            // budget rather than an entry count.
            return value[BIG_BITMAP_INDEX].getByteCount() + value[ICON_BITMAP_INDEX].getByteCount();
          }
        };

    mUrlsInFetch = new HashSet<>();
  }

  /**
   * Both getters return null on a miss and never start a download.
   */
  public Bitmap getBigImage(String artUrl) {
    Bitmap[] result = mCache.get(artUrl);
    return (result == null) ? null : result[BIG_BITMAP_INDEX];
  }

  public Bitmap getIconImage(String artUrl) {
    Bitmap[] result = mCache.get(artUrl);
    return (result == null) ? null : result[ICON_BITMAP_INDEX];
  }

  /**
   * On a cache hit, onFetched runs inside fetch; on a miss it runs later from the Glide listener.
   * onError only logs unless it is overridden.
   */
  public abstract static class FetchListener {
    public abstract void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);

    public void onError(String artUrl, Exception e) {
      LogHelper.e(TAG, e, "AlbumArtFetchListener: error while downloading " + artUrl);
    }
  }

  /**
   * Synchronized so that the cache check and the in-flight set update happen together for
   * concurrent callers of fetch.
   */
  public synchronized void fetch(
      Context context,
      final String artUrl,
      final FetchListener listener) {
    // Nothing to fetch without a URL.
    if (artUrl == null) {
      LogHelper.w(TAG, "getOrFetch: album art is null");
      return;
    }

    // Check if it's already on the cache
    Bitmap[] bitmaps = mCache.get(artUrl);
    if (bitmaps != null) {
      LogHelper.d(TAG, "getOrFetch: album art is in cache, using it ", artUrl);
      listener.onFetched(artUrl, bitmaps[BIG_BITMAP_INDEX], bitmaps[ICON_BITMAP_INDEX]);
      return;
    }

    // Check if it's already going to be fetched
    if (mUrlsInFetch.contains(artUrl)) {
      LogHelper.d(TAG, "getOrFetch: album art is already being fetched ", artUrl);
      return;
    }

    LogHelper.d(TAG, "getOrFetch: starting asynctask to fetch ", artUrl);

    // Request the item to be fetched to prevent redundant requests
    mUrlsInFetch.add(artUrl);
    Glide.with(context)
        .asBitmap()
        .load(artUrl)
        .addListener(
            new RequestListener<Bitmap>() {
              @Override
              public boolean onLoadFailed(
                  GlideException e,
                  Object model,
                  Target<Bitmap> target,
                  boolean isFirstResource) {
                // Removing the URL on failure lets a later fetch try again; returning true keeps
                // Glide from passing the failure on to the target.
                mUrlsInFetch.remove(artUrl);
                listener.onError(artUrl, e);
                return true; // handled
              }

              @Override
              public boolean onResourceReady(
                  Bitmap bitmap,
                  Object model,
                  Target<Bitmap> target,
                  DataSource dataSource,
                  boolean isFirstResource) {
                mUrlsInFetch.remove(artUrl);
                if (bitmap == null) {
                  RuntimeException e = new RuntimeException("A null bitmap was returned");
                  listener.onError(artUrl, e);
                  return true; // handled
                }
                // Both sizes come from the one downloaded bitmap: once for the 896-pixel full
                // image and once for the 128-pixel icon.
                Bitmap bitmapScaled =
                    BitmapHelper.scaleBitmap(bitmap, MAX_ART_WIDTH, MAX_ART_HEIGHT);
                Bitmap iconScaled =
                    BitmapHelper.scaleBitmap(bitmap, MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);

                // Put the bitmaps in the cache
                Bitmap[] bitmaps = new Bitmap[2];
                bitmaps[BIG_BITMAP_INDEX] = bitmapScaled;
                bitmaps[ICON_BITMAP_INDEX] = iconScaled;
                // put replaces any earlier entry for the URL and can evict least recently used
                // entries until the byte total fits the limit.
                mCache.put(artUrl, bitmaps);

                LogHelper.d(TAG, "getOrFetch: album art fetch complete ", artUrl);
                listener.onFetched(artUrl, bitmapScaled, iconScaled);
                return true;
              }
            })
        .into(
            new SimpleTarget<Bitmap>() {
              // The target only gives Glide somewhere to deliver the load; the listener above
              // consumes the result and returns true, so this body stays empty.
              @Override
              public void onResourceReady(
                  Bitmap resource, Transition<? super Bitmap> transition) {}
            });
  }
}
