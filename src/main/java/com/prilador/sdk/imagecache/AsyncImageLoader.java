/*
 * Loads bitmaps by URL for callers. It first checks LoaderImpl's memory cache (and its file cache
 * when enabled); otherwise it downloads on a background AsyncTask and reports the result through
 * ImageCallback. init must run first: it creates the LoaderImpl and the in-flight URL set, and
 * sets the decode target to half the screen size. The memory and file-size maps are static, so
 * they outlive re-initialisation and are shared with LoaderImpl, which fills them. A failed
 * download removes the URL's entries from both maps.
 */
package com.prilador.sdk.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.prilador.sdk.utils.SDKLog;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	private Context mContext;
	private static AsyncImageLoader instance;
	private static Map<String, SoftReference<Bitmap>> sImageCache;
	private static Map<String, Long> filesizeCache;
	/**
	 * URLs currently being fetched; a second request for one of these returns at once without
	 * calling its callback.
	 */
	HashSet<String> sDownloadingSet;
	int show_width;
	int show_height;
	LoaderImpl impl;

	private AsyncImageLoader() {
	}

	public static AsyncImageLoader getInstance() {
		if (instance == null) {
			synchronized (AsyncImageLoader.class) {
				if (instance == null) {
					instance = new AsyncImageLoader();
				}
			}
		}
		return instance;
	}

	public AsyncImageLoader init(Context context) {
		mContext = context;
		// Each init replaces the in-flight set, so downloads started before it are no longer
		// tracked here.
		sDownloadingSet = new HashSet<String>();

		if (sImageCache == null) {
			sImageCache = new HashMap<String, SoftReference<Bitmap>>();
		}
		if (filesizeCache == null) {
			filesizeCache = new HashMap<String, Long>();
		}
		WindowManager m = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = m.getDefaultDisplay();
		// The decode target is half the screen in each dimension, e.g. a 1080x1920 display gives
		// 540x960.
		show_width = defaultDisplay.getWidth() / 2;
		show_height = defaultDisplay.getHeight() / 2;
		impl = new LoaderImpl(sImageCache, filesizeCache);
		impl.setCachedDir(context.getCacheDir().getAbsolutePath());
		return this;
	}

	public Bitmap getBitmapFromMemory(String imageUrl) {
		if (impl == null)
			return null;
		return impl.getBitmapFromMemory(imageUrl, show_width, show_height);
	}

	public AsyncImageLoader setCache2File(boolean flag) {
		impl.setCache2File(flag);
		return this;
	}

	public AsyncImageLoader setCachedDir(String cacheDir) {
		impl.setCachedDir(cacheDir);
		return this;
	}

	public interface ImageCallback {
		public void onImageLoaded(Bitmap bitmap, String imageUrl);
	}

	public void downloadImage(final String imageUrl, ImageCallback imageCallback) {
		this.downloadImage(imageUrl, true, imageCallback);
	}

	private void downloadImage(final String imageUrl, final boolean isLoadAll,
			final ImageCallback imageCallback) {
		SDKLog.e("AsyncImageLoader", "lpic " + "downloadImage");
		if (sDownloadingSet.contains(imageUrl)) {
			SDKLog.e("AsyncImageLoader", "lpic " + "###该图片正在下载，不能重复下载！");
			return;
		}
		Bitmap _bitmap = impl.getBitmapFromMemory(imageUrl, show_width,
				show_height);
		if (_bitmap != null) {
			SDKLog.e("AsyncImageLoader", "lpic " + "缓存或sd卡获取文件成功");
			if (imageCallback != null) {
				imageCallback.onImageLoaded(_bitmap, imageUrl);
				sDownloadingSet.remove(imageUrl);
			}
		} else {
			SDKLog.e("AsyncImageLoader", "lpic " + "从网络端下载图片");
			sDownloadingSet.add(imageUrl);
			// A new cached thread pool is created for each download, so fetches run in parallel;
			// onPostExecute runs on the main thread, where the in-flight set is updated.
			new AsyncTask<String, Integer, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... params) {
					return impl.getBitmapFromUrl(imageUrl, true,
							show_width, show_height);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						SDKLog.e("AsyncImageLoader", "lpic " + "通知回调图片已下载");
						if (imageCallback != null)
							imageCallback.onImageLoaded(result, imageUrl);
						sDownloadingSet.remove(imageUrl);
					} else {
						// 清缓存
						SDKLog.e("AsyncImageLoader", "lpic " + "清缓存");
						// A null result means the download or decode failed; the callback still
						// fires with null so callers can stop waiting.
						if (sImageCache.containsKey(imageUrl)) {
							sImageCache.remove(imageUrl);
						}
						if (imageCallback != null)
							imageCallback.onImageLoaded(result, imageUrl);
						sDownloadingSet.remove(imageUrl);
						if (filesizeCache != null && imageUrl != null
								&& filesizeCache.containsKey(imageUrl)) {
							filesizeCache.remove(imageUrl);
						}
					}
				}
			}.executeOnExecutor(Executors.newCachedThreadPool(), imageUrl);
		}
	}

	public void preLoadNextImage(String imageUrl) {
		// With a null callback the image is still fetched and cached, but nobody is notified.
		this.downloadImage(imageUrl, null);
	}

}
