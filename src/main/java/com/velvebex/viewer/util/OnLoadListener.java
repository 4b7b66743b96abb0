package com.velvebex.viewer.util;

import android.graphics.Bitmap;

/**
 * Callbacks of PublicationStorageLoader, on the UI thread.
 */
public interface OnLoadListener {
	void OnLoad();

	void OnLoad(String id, Bitmap bmp);
}
