package com.velvebex.viewer.util;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * Where publications live: each catalog id is stored as "<id>", "<id>.idx" and "<id>.res".
 */
public class PublicationStorage {
	public static final String PUBLICATION_FILE_TYPE = "publication";
	public static final String PUBLICATION_COVER_FILE_TYPE = "cover";

	public static File getPublicationStorage(Context context) {
		File dir = new File(context.getFilesDir(), "publications");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Scratch folder for media copied out of a publication.
	 */
	public static File getTempStorage(Context context) {
		File dir = new File(context.getCacheDir(), "temp");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Free bytes on the publication storage.
	 */
	public static long getAvailableMemorySize(Context context) {
		return new StatFs(getPublicationStorage(context).getPath()).getAvailableBytes();
	}
}
