/*
 * Keeps decoded bitmaps in a static, thread-safe map keyed by string. Each bitmap is held through
 * a soft reference, so the garbage collector can reclaim it under memory pressure.
 */
package com.garnelix.shoppingaio.engine;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
	private static ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache =
		new ConcurrentHashMap<String,SoftReference<Bitmap>>();

	private ImageCache() {

	}

	public static Bitmap getFromCache(String key)
	{
		Bitmap bitmap = null;

		SoftReference<Bitmap> softReference = imageCache.get(key);
		if (softReference != null) {
			bitmap = softReference.get();
			// The bitmap was reclaimed, so the stale entry is dropped and the caller gets null,
			// just as for a miss.
			if (bitmap == null) {
				imageCache.remove(key);
			}
		}

		return bitmap;
	}

	public static void putInCache(String key, Bitmap bitmap)
	{
		imageCache.put(key, new SoftReference<Bitmap>(bitmap));
	}

}
