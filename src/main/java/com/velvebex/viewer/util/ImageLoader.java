/*
 * Downloads each image once into its FileCache file, decodes it on one of three pool threads, and
 * posts the bitmap to the main thread. imageViews records the last URL each view was asked for.
 * The posted step sets the bitmap only if that entry still equals its own URL, so an older, slower
 * load cannot replace a newer one. The map has weak keys, so it does not keep discarded views
 * alive.
 */
package com.velvebex.viewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into views off the UI thread, kept in the FileCache so they show offline.
 * A view that is handed another URL meanwhile keeps the newer one.
 */
public class ImageLoader {
	private final FileCache fileCache;
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				handler.post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(imageViews.get(imageView))) imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(url);
		if (!file.exists()) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setInstanceFollowRedirects(true);
				// The body goes to a ".tmp" file and is renamed only after the whole copy, so an
				// interrupted download never leaves a partial file that exists() would take as
				// cached.
				File tmp = new File(file.getPath() + ".tmp");
				InputStream is = connection.getInputStream();
				OutputStream os = new FileOutputStream(tmp);
				SupportUtils.CopyStream(is, os);
				os.close();
				is.close();
				connection.disconnect();
				tmp.renameTo(file);
			} catch (Exception e) {
				// Any failure yields null, and DisplayImage then leaves the view as it was.
				return null;
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
