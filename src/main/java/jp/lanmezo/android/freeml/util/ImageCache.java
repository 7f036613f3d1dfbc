/*
 * Holds a process-wide static map from string keys to soft references of Bitmaps. getImage and
 * setImage build the same composite key from optional prefix parts through getPrefix, so a lookup
 * finds what was stored with equal key and prefix. The garbage collector may clear soft references
 * when memory runs low, so a get can return null even after a set. A separate static int is kept
 * through setTarget and getTarget.
 */
package jp.lanmezo.android.freeml.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	
	// 画像のキャッシュを格納 HashMap(key, Bitmap)
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<>();
	
	/**
	 * Returns null both for a key that was never stored and for a Bitmap that has already been
	 * reclaimed.
	 */
	public static Bitmap getImage(String key, String[] prefix) {
		
		SoftReference<Bitmap> softBitmap;
		if (prefix != null && prefix.length > 0) {
			String prefixString = getPrefix(prefix);
			softBitmap = cache.get(prefixString + key);
		} else {
			softBitmap = cache.get(key);
		}
		if (softBitmap != null) {
			return softBitmap.get();
		} else {
			return null;
		}
	}
	
	public static void setImage(String key, String[] prefix, Bitmap bitmap) {
		
		if (prefix != null && prefix.length > 0) {
			String prefixString = getPrefix(prefix);
			cache.put(prefixString + key, new SoftReference<Bitmap>(bitmap));
		} else {
			cache.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}
	
	/**
	 * Every element is followed by "_", and a null element adds only "_", so {"a", null, "b"}
	 * gives "a__b_" and key "img" becomes "a__b_img"; a null or empty array returns null, which is
	 * why callers check the array before calling.
	 */
	public static String getPrefix(String[] prefix) {
		if (prefix != null && prefix.length > 0) {
			String prefixString = "";
			for (int i = 0; i < prefix.length; i++) {
				if (prefix[i] != null) {
					prefixString += prefix[i] + "_";
				} else {
					prefixString += "_";
				}
			}
			return prefixString;
		}
		return null;
	}
		
	private static int target;
	
	public ImageCache() {
	}
	
	public static void setTarget(int target) {
		ImageCache.target = target;
	}
	
	public static int getTarget() {
		return target;
	}
	
	/**
	 * Drops every cached entry; the target value is not reset.
	 */
	public static void clearImage() {
		cache.clear();
	}
}
