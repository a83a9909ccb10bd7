/*
 * Keeps bitmaps in a bounded in-memory map and records which were written to disk, both keyed by
 * the hashCode of the caller's key string, so keys with equal hash codes share one entry. The disk
 * index maps that hash to a file name and is loaded from image.info in the cache dir when the
 * singleton is built; clear is the only method that writes it back. Bitmap files are written
 * through ImageUtils.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ImageCache {
    private static ImageCache instance;
	/**
	 * Static cap on the memory map; the constructor may lower it from 50 according to heap size.
	 */
	private static int maxSize = 50;// 最大图片缓存数量
	private final Object lock = new Object();
	private final LinkedHashMap<Integer, Bitmap> memoryCache = new LinkedHashMap<Integer, Bitmap>();
	/**
	 * Wraps the same map that memoryCache holds, so put, get and clear all work on one map.
	 */
	private SoftReference<LinkedHashMap<Integer, Bitmap>> softCache = new SoftReference<LinkedHashMap<Integer, Bitmap>>(
			memoryCache);

	/** 图片索引项，key为图片key的hashCode，value为文件名*/
	private HashMap<Integer, String> diskIndex = new HashMap<Integer, String>();

	private ImageCache(Context context) {
		File index = new File(context.getCacheDir(), "image.info");
		// With no index file, or one that fails to read, diskIndex stays an empty map.
		if(index.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(index);
				ObjectInputStream input = new ObjectInputStream(in);
				Object object = input.readObject();
				input.close();
				@SuppressWarnings("unchecked")
				HashMap<Integer, String> mapForIndex = (HashMap<Integer, String>) object;
				if(mapForIndex != null)
					diskIndex = mapForIndex;
			} catch (IOException e) {
				Log.e("CacheManager", "Error when get icon cache", e);
			} catch (ClassNotFoundException e) {
				Log.e("CacheManager", "Error when get icon cache", e);
			} finally {
				closeQuietly(in);
			}
		}

		long maxMemory = Runtime.getRuntime().maxMemory();

		// Example: a 16,777,216-byte heap is at most 20,000,000, so the cap becomes 20; a
		// 24,000,000-byte heap gets 30; anything larger keeps 50.
		if(maxMemory <= 20000000L)
			maxSize = 20;
		else if(maxMemory <= 24000000L)
			maxSize = 30;
	}

	public static synchronized ImageCache getInstance(Context context) {
		if(instance == null)
			instance = new ImageCache(context);
		return instance;
	}

    public boolean contains(String key) {
		int k = key.hashCode();

		if(diskIndex.containsKey(k))
			return true;
		return false;
	}
	

	public synchronized void put(Context context, String key, Bitmap bitmap) {
		if(bitmap == null)
			return;

		// 保存图片到内存缓存中
		int k = key.hashCode();
		LinkedHashMap<Integer, Bitmap> mapForImages = softCache.get();
		if(mapForImages == null) {
			softCache = new SoftReference<LinkedHashMap<Integer, Bitmap>>(
					memoryCache);
		}
		// LinkedHashMap keeps insertion order, so when the map is full the iterator's first key is
		// the oldest entry and is removed to make room; with a cap of 20, the 21st new key evicts
		// the first.
		if(mapForImages.size() < maxSize)
			mapForImages.put(k, bitmap);
		else {
			Iterator<Integer> iterator = mapForImages.keySet().iterator();
			if(iterator.hasNext()) {
				mapForImages.remove(iterator.next());
				mapForImages.put(k, bitmap);
			}
		}

		// 保存图片索引项，保存图片到磁盘缓存中
		if(!diskIndex.containsKey(k)) {
			String name = String.valueOf(k);
			synchronized (lock) {
				// Only the first put of a key records it and writes the file, named after the hash
				// (for example -12345); later puts with another bitmap leave the disk copy as it
				// is. The lock is the one clear holds while serializing the index, since clear
				// does not synchronize on the instance.
				diskIndex.put(k, name);
			}
			ImageUtils.saveBitmapToCache(context, name, bitmap);
		}
	}

	/**
	 * 保存图片到磁盘缓存中
	 * @param key	--图片key
	 * @param bitmap--图片
	 */
	public synchronized void putDisk(Context context, String key, Bitmap bitmap) {
		if(bitmap == null)
			return;

		int k = key.hashCode();
		if(!diskIndex.containsKey(k)) {
			String name = String.valueOf(k);
			synchronized (lock) {
				diskIndex.put(k, name);
			}
			ImageUtils.saveBitmapToCache(context, name, bitmap);
		}
	}

	/**
	 * 根据图片key获取文件名称，在文件缓存目录中。
	 * @param key -- 图片key
	 */
	public String diskName(String key) {
		// Returns null for an empty key or for a key never put to disk.
		if((!TextUtils.isEmpty(key)) && (diskIndex != null))
			return diskIndex.get(key.hashCode());
		return null;
	}

	/**
	 * 图片保存到文件中---files目录
	 */
	public synchronized void saveBitmap(Context context, String key,
			Bitmap bitmap) {
		if(bitmap == null)
			return;
		int k = key.hashCode();
		String name = String.valueOf(k);
		// Writes to the files dir without touching diskIndex, so contains and diskName do not
		// report these files.
		ImageUtils.saveBitmapToFilesCache(context, name, bitmap);
	}

	public Bitmap get(Context context, String key) {
		int k = key.hashCode();
		LinkedHashMap<Integer, Bitmap> mapForImages = softCache.get();
		if(mapForImages != null) {
			Bitmap bitmap = mapForImages.get(k);
			// A recycled bitmap counts as a miss; get never falls back to the disk copy.
			if(bitmap != null && (!bitmap.isRecycled()))
				return bitmap;
		}
		return null;
	}

	// 清除缓存数据
	public void clear(Context context) {
		LinkedHashMap<Integer, Bitmap> mapForImages = softCache.get();
		if(mapForImages != null) {
			try {
				mapForImages.clear();
			} catch (Exception e) {
				Log.e("CacheManager", "clear cache exception", e);
			}
		}

		// save the index file to the cache dir
		if(diskIndex != null)
			synchronized (lock) {
				// Overwrites image.info with the whole index so the next constructor call can
				// reload it; an IO failure is only logged.
				File cacheDir = context.getCacheDir();
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(
							new File(cacheDir, "image.info"));
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(
							fileOutputStream);
					objectOutputStream.writeObject(diskIndex);
					objectOutputStream.close();
				} catch (IOException e) {
					Log.e("CacheManager", "Error when save icon cache", e);
				} finally {
					closeQuietly(fileOutputStream);
				}
			}
	}

	private static void closeQuietly(Closeable stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
