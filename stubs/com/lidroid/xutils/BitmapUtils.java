// Stand-in for xUtils 2 BitmapUtils (not served by any registry): loads an image from an http(s)
// URL or a file path off the main thread, decodes it and sets it on the view (an ImageView's
// image, any other view's background) or hands it to a BitmapLoadCallBack, on the main thread.
// Downloads are kept in the disk cache folder and bitmaps in a memory cache while enabled.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads and shows images much as xUtils BitmapUtils does, but the Context given to the constructor
 * is never used, and every image is decoded at full size, where xUtils samples it down to the
 * maximum size in its display config.
 */
public class BitmapUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BitmapUtils");
			t.setDaemon(true);
			return t;
		}
	});

	private final String diskCachePath;
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private volatile boolean diskCacheEnabled = true;
	private boolean memoryCacheEnabled = true;

	public BitmapUtils(Context context, String diskCachePath) {
		this.diskCachePath = diskCachePath;
	}

	public void configDiskCacheEnabled(boolean enabled) {
		diskCacheEnabled = enabled;
	}

	public void configMemoryCacheEnabled(boolean enabled) {
		memoryCacheEnabled = enabled;
	}

	/** Downloads are written to the disk cache as they arrive, so there is nothing left to flush. */
	public void flushCache() {
	}

	public void clearMemoryCache() {
		memoryCache.evictAll();
	}

	/** Stops using the disk cache; the files already written stay. */
	public void closeCache() {
		diskCacheEnabled = false;
	}

	public <T extends View> void display(T container, String uri, BitmapDisplayConfig config) {
		display(container, uri, config, null);
	}

	public <T extends View> void display(final T container, final String uri, final BitmapDisplayConfig config,
			final BitmapLoadCallBack<T> callBack) {
		Bitmap cached = memoryCacheEnabled && uri != null ? memoryCache.get(uri) : null;
		if (cached != null) {
			deliver(container, uri, cached, config, callBack, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		if (config != null && config.getLoadingDrawable() != null) {
			setDrawable(container, config.getLoadingDrawable());
		}
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				BitmapLoadFrom from = BitmapLoadFrom.URI;
				Bitmap bitmap = null;
				try {
					// A null uri leaves bitmap null and fails like an unreadable one.
					if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
						File file = new File(diskCachePath, md5(uri));
						if (diskCacheEnabled && file.exists()) {
							from = BitmapLoadFrom.DISK_CACHE;
							bitmap = BitmapFactory.decodeFile(file.getPath());
						} else {
							byte[] bytes = download(uri);
							if (diskCacheEnabled) {
								file.getParentFile().mkdirs();
								FileOutputStream out = new FileOutputStream(file);
								try {
									out.write(bytes);
								} finally {
									out.close();
								}
							}
							bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						}
					} else if (uri != null) {
						bitmap = BitmapFactory.decodeFile(uri.startsWith("file://") ? uri.substring(7) : uri);
					}
				} catch (IOException e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				final BitmapLoadFrom loadFrom = from;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							if (memoryCacheEnabled) {
								memoryCache.put(uri, result);
							}
							deliver(container, uri, result, config, callBack, loadFrom);
						} else {
							Drawable failed = config == null ? null : config.getLoadFailedDrawable();
							if (callBack != null) {
								callBack.onLoadFailed(container, uri, failed);
							} else if (failed != null) {
								setDrawable(container, failed);
							}
						}
					}
				});
			}
		});
	}

	private static <T extends View> void deliver(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadCallBack<T> callBack, BitmapLoadFrom from) {
		if (callBack != null) {
			callBack.onLoadCompleted(container, uri, bitmap, config, from);
		} else if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		} else {
			container.setBackground(new BitmapDrawable(container.getResources(), bitmap));
		}
	}

	private static void setDrawable(View container, Drawable drawable) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageDrawable(drawable);
		} else {
			container.setBackground(drawable);
		}
	}

	private static byte[] download(String uri) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
			}
			return HttpUtils.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
