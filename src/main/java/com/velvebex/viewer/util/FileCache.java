package com.velvebex.viewer.util;

import android.content.Context;

import java.io.File;

/**
 * Files fetched from URLs, kept in the app's cache folder under the URL's hash.
 */
public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
