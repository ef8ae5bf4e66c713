/*
 * Process-wide cache of decoded bitmaps, keyed by resource id and requested size; every access is
 * synchronized.
 */
package cw.cex.ui.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/** 图片缓存：按资源和尺寸缓存缩放解码后的图片 */
public class BitmapCache {

	private static BitmapCache mInstance = null;
	private Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	public static synchronized BitmapCache getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapCache();
		}
		return mInstance;
	}

	public synchronized Bitmap getBitmap(int resId, Context context, int width, int height) {
		// The key looks like "<resId>_100_50", so the same resource at another size is a separate
		// entry.
		String key = resId + "_" + width + "_" + height;
		Bitmap bitmap = mCache.get(key);
		// A recycled bitmap is decoded again and replaces the stale entry.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = CompressPicture.getBitmap(context.getResources(), resId, width, height);
			mCache.put(key, bitmap);
		}
		return bitmap;
	}
}
