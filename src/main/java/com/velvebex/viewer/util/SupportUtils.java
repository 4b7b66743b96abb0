/*
 * Small static helpers for a platform feature check, network state, hex encoding passed on to
 * AESCipher, and stream copying.
 */
package com.velvebex.viewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SupportUtils {

	/**
	 * Android apps on ChromeOS run with the ARC system feature.
	 */
	public static boolean isChromeOS(Context context) {
		return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		// No ConnectivityManager and no active network both count as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Lowercase hex, two digits a byte.
	 */
	public static String byteToHex(byte[] data) {
		return AESCipher.byteToHex(data);
	}

	/**
	 * Copies in 8 KiB chunks until the end of the stream; neither stream is flushed or closed,
	 * which stays with the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) os.write(buffer, 0, count);
	}
}
