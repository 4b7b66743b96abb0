package com.velvebex.viewer.util;

import android.content.Context;

import com.velvebex.viewer.model.UrlType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Publication downloads in the background. activeDownloads holds the ids being downloaded while
 * they are; PublicationStorageLoader keeps it.
 */
public class DownloadPublicationManager {
	public static final Set<String> activeDownloads = Collections.synchronizedSet(new HashSet<String>());

	public static void startDownload(Context context, String id, long size, long idxsize, long ressize) {
		UrlType url = new UrlType();
		url.id = id;
		url.url = id;
		url.type = PublicationStorage.PUBLICATION_FILE_TYPE;
		url.size = size;
		url.haveIndex = idxsize > 0;
		url.haveResources = ressize > 0;
		PublicationStorageLoader.getInstance(context).LoadUrl(url, null);
	}
}
